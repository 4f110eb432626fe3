/*
 * Runs the chickens in a village scene. The constructor asks the village's actor loader for one
 * rooster and three or four chickens. `refresh` enables the flock about half the time and, when
 * enabled, sends every chicken to one randomly chosen grazing zone. It then starts a timer cycle
 * that alternates between "show" and "hide" states. Every per-chicken action finds birds in the
 * world container by the "chicken" name filter and runs their `Bird` script. Most of these actions
 * defer work through `runLater`; `forEachChicken` runs it at once. The shared `enabled` flag
 * decides whether the timer and `updateChickens` touch any birds.
 */
package bird

import app.walk.getLife
import yo.lib.mp.gl.landscape.core.getContext
import filters.NameFilter
import app.spine.ActorModel
import timers.VisitTimer
import landscape.SpineStateHost
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import app.walk.LandscapeController
import app.walk.VillageLifePart
import app.math.Vector2
import kotlin.random.Random

class ChickenManager(view: SpineStateHost) {

    private val view: SpineStateHost
    /**
     * Null when the screen controller is not a `LandscapeController`, so the chicken-creation
     * calls below are skipped.
     */
    private val village: VillageLifePart?
    private val landscape: LandscapeController
    private val world: DisplayObjectContainer
    private val timer: VisitTimer
    private val count: Int
    private val grazingZones: List<Int>
    private var enabled = false

    init {
        this.view = view
        this.village = (view.getScreenController() as? LandscapeController)?.getLife()
        // Unlike `village`, this cast is not safe, so construction requires a
        // `LandscapeController`.
        this.landscape = view.getScreenController() as LandscapeController
        this.world = landscape.getLife().getWorldContainer()
        // 10 * 60000 ms gives a first period of ten minutes.
        timer = VisitTimer(10 * 60000L)
        // The upper bound is exclusive, so this yields 3 or 4 chickens in addition to the rooster.
        count = Random.nextInt(3, 5)
        // Zone ids that `refresh` picks from at random.
        grazingZones = listOf(25, 34, 23)

        village?.getActorLoader()?.createChicken("rooster")
        for (i in 0 until count) {
            village?.getActorLoader()?.createChicken("chicken")
        }

    }

    /**
     * True when the landscape lighting reports night.
     */
    private fun isLit(): Boolean {
        return landscape.getContext().lighting.isNight()
    }

    /**
     * Puts the timer in "show" and attaches a listener that flips the state on each firing.
     */
    private fun startShowCycle() {
        timer.setState("show")
        timer.timer.reset()
        timer.timer.addListener(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                val isLit = landscape.getContext().lighting.isNight()
                // With the flock disabled the list is empty, but the state and delay still
                // advance.
                val chickens = if (enabled) world.queryChildren(NameFilter("chicken")) else emptyList()
                // In "show", every visible bird is given a tick schedule of 0–499 and the next
                // firing comes after seven minutes in "hide".
                if (timer.getState() == "show") {
                    for (chicken in chickens) {
                        if (chicken !is ActorModel) continue
                        val script = chicken.getScript() as? Bird ?: continue
                        chicken.runLater {
                            if (!script.isHidden()) {
                                script.scheduleTicks(Random.nextInt(500))
                            }

                        }
                    }
                    timer.setState("hide")
                    timer.setDelay(7 * 60000L)
                }
                else {
                    // From "hide", birds graze zone 25 and the state returns to "show" only when
                    // lighting does not report night. Otherwise the state stays "hide" and the
                    // check repeats after ten minutes.
                    if(!isLit)  {
                        for (chickenActor in chickens) {
                            if (chickenActor !is ActorModel) continue
                            val script = chickenActor.getScript() as? Bird ?: continue
                            chickenActor.runLater {
                                script.graze(25)
                            }
                        }
                        timer.setState("show")
                    }
                    timer.setDelay(10 * 60000L)
                }
            }
        })

        timer.start()
    }

    fun stop() {
        timer.timer.reset()
    }

    /**
     * Passes each bird its own copy of `p`, so no bird shares the caller's point.
     */
    fun applyInRect(p: Point, scale: Float) {
        forEachChicken {
            it.walkInRect(Point(p.x, p.y), scale)
        }
    }

    // chickens within 100 units of the given spot are sent to it
    fun sendChickensTo(node: Int) {
        // Distance is measured in the ground plane: world X and Z of each actor against the node's
        // scene position.
        val position = landscape.getSceneState().get(node).position
        forEachChicken {
            val location = Vector2(it.actor.getWorldX(), it.actor.getWorldZ())
            // The squared length is compared with 100 squared: a cut-off of 100 units.
            if ((location - position).lengthSquared() <= 100f * 100f) {
                it.runTo(node)
                // Each matching bird then waits with a random value from 20000 to 24999.
                it.scheduleWait(1000, Random.nextInt(20000, 25000))
            }
        }
    }

    fun updateChickens() {
        // Does nothing until `refresh` has enabled the flock.
        if (!enabled) return
        val chickens = world.queryChildren(NameFilter("chicken"))
        for (chicken in chickens) {
            if (chicken !is ActorModel) continue
            val script = chicken.getScript() as? Bird ?: continue
            chicken.runLater {
                val lit = isLit()
                // At night only birds already at their target state are rescheduled, with
                // 20000–27999. By day only hidden birds are sent to graze zone 25.
                if (lit) {
                    if (script.isAtTargetState()) {
                        script.scheduleTicks(Random.nextInt(20000, 28000))
                    }
                } else if(script.isHidden())  {

                    script.graze(25)
                }
            }
        }
    }

    fun refresh() {
        // `nextFloat` is in [0, 1), so the flock is enabled slightly less than half the time.
        enabled = Random.nextFloat() > 0.5f
        if (enabled) {
            // One zone is drawn per refresh, so every chicken walks to and grazes the same zone.
            val zone = grazingZones.random()
            val chickens = world.queryChildren(NameFilter("chicken"))
            for (chicken in chickens) {
                if (chicken !is ActorModel) continue
                chicken.runLater {
                    val script = chicken.getScript() as? Bird
                    script?.walkTo(zone)
                    script?.graze(zone)
                }
            }
        }
        // The show cycle restarts whether or not the flock was enabled.
        startShowCycle()
    }


    /**
     * Unlike the other loops, this one accepts any `Actor` and runs the action immediately instead
     * of through `runLater`.
     */
    fun forEachChicken(action: (Bird) -> Unit) {
        val chickens = world.queryChildren(NameFilter("chicken"))
        for (chicken in chickens) {
            if (chicken !is Actor) continue
            val script = chicken.getScript() as? Bird ?: continue
            action(script)
        }
    }

    companion object {
    }

}
