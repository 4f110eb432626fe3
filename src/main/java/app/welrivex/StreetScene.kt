package app.welrivex

import app.core.FloatRange
import app.math.randomFloat
import app.street.man.ManContext
import landscape.LandscapeContext
import yo.lib.mp.model.location.moment.Moment
import yo.lib.mp.model.weather.MomentWeather
import kotlin.random.Random

/** The season of the moment. */
class SeasonState(private val context: LandscapeContext) {
    fun getSeasonId(): String = context.seasonId
}

/** The moment, weather and season a street scene reads. */
class StreetModel(private val context: LandscapeContext) {
    val moment: Moment
        get() = context.moment

    fun getWeather(): MomentWeather = context.weather

    /**
     * A new SeasonState is made on each call; it reads the context live.
     */
    fun getSeasonState(): SeasonState = SeasonState(context)
}

/** What a street scene's vehicles and men are made in: the street life, its street and men. */
class StreetSceneContext(val welriVex: WelriVex, val street: Street) {
    private val manContext = ManContext(welriVex)

    fun getManContext(): ManContext = manContext

    fun getModel(): StreetModel = StreetModel(welriVex.context)
}

/**
 * Vehicles on a street: while the scene is available, after a random delay in spawnDelayRange it
 * sends one vehicle along the street, one way or the other, and waits again.
 */
abstract class StreetScene(val welriVex: WelriVex, street: Street = welriVex.streets.first()) {
    val context = StreetSceneContext(welriVex, street)
    var spawnDelayRange = FloatRange(5000f, 10000f)
    /**
     * NaN means no delay is running; the next available tick draws a new one.
     */
    private var wait = Float.NaN

    open val isAvailable: Boolean
        get() = true

    /** The kind of vehicle to send. */
    protected open fun getVariant(): Int = 0

    abstract fun spawnVehicle(forward: Boolean)

    fun tick(deltaMs: Long) {
        if (!isAvailable) {
            // Being unavailable drops the running delay, so a fresh one is drawn when the scene is
            // available again.
            wait = Float.NaN
            return
        }
        if (wait.isNaN()) wait = randomFloat(spawnDelayRange)
        // Any overshoot is dropped; at most one vehicle is sent per tick.
        wait -= deltaMs
        if (wait <= 0f) {
            wait = Float.NaN
            spawnVehicle(Random.nextBoolean())
        }
    }
}

/** The moment's change, as the crowd reads it: the time moved. */
val yo.lib.mp.model.location.moment.MomentModelDelta.moment: Boolean
    get() = all

/** The model of the street's place: its location. */
class StreetLifeModel(private val model: yo.lib.mp.model.location.moment.MomentModel) {
    fun getLocation(): yo.lib.mp.model.location.Location = model.location
}

/** The street life a man belongs to: his host's. */
fun app.street.man.Man.getWelriVex(): WelriVex = host as WelriVex
