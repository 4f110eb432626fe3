package app.welrivex

import app.walk.SkyLayer
import camera.CameraSettings
import door.Door
import door.DoorHouse
import evnorex.BasketHouse
import evnorex.DoorBenchScenario
import rs.lib.mp.event.EventListener
import seating.SeatBench
import welrivex.GateLocation
import evnorex.ChimneyHouse
import evnorex.GarlandBakery
import evnorex.GarlandHouse
import evnorex.MillHouse
import evnorex.PlainHouse
import evnorex.ShopHouse
import landscape.LandscapePart
import landscape.SpineStateHost
import layers.GroundLayer
import sound.SoundManager
import village.carriage.Carriage
import yo.lib.mp.gl.landscape.core.ScreenController

/**
 * The town landscape: the sky and the ground, and over them the street life part with its
 * streets, houses, people, vehicles and the carriage.
 */
class StreetLandscape : ScreenController() {
    private val sounds = SoundManager()
    lateinit var life: StreetLifePart
        private set
    /** The houses along the back of the street. */
    lateinit var houses: List<DoorHouse>
        private set

    override fun doInit() {
        val stateHost = SpineStateHost(this)
        stateHost.setRange(15f, 10f)
        stateHost.humanHeight = 1.8958334f
        setStateHost(stateHost)
        // Parts are added as sky, ground, houses, then street life, the order in which the class
        // doc stacks them.
        stateHost.content.addChild(SkyLayer().apply { setDistance(2000f) })
        stateHost.content.addChild(GroundLayer("ground", 300f, 2000f))
        val houses = LandscapePart("houses")
        HOUSES.forEachIndexed { i, make ->
            val house = make("house$i")
            house.setDistance(700f)
            // The 7 houses stand 230 apart: -760, -530 and so on up to 620.
            house.artX = -760f + i * 230f
            houses.addChild(house)
        }
        stateHost.content.addChild(houses)
        // The cast holds because every maker in HOUSES returns a DoorHouse.
        this.houses = houses.children.map { it as DoorHouse }
        // this.houses must be set before this line, because StreetLifePart reads landscape.houses
        // when it is attached.
        life = StreetLifePart(this)
        stateHost.content.addChild(life)
    }

    override fun configureCamera() {
        val host = getStateHost()
        val camera = CameraSettings()
        camera.setEyeY(host.getScale() * -130f)
        camera.setCenterX(host.getViewWidth() / 2f)
        camera.setGroundY(740f * host.getScale())
        camera.setNear(300f)
        // Near and far are both 300.
        camera.setFar(300f)
        host.setCameraSettings(camera)
    }

    override fun getSoundManager(): SoundManager = sounds

    /**
     * A change of play has no effect on this landscape.
     */
    override fun doPlayChange(play: Boolean) {
    }

    private companion object {
        const val HOUSE_SCALE = 0.3f
        val HOUSES: List<(String) -> DoorHouse> = listOf(
            { BasketHouse(it, HOUSE_SCALE) }, { ChimneyHouse(it, HOUSE_SCALE) }, { GarlandBakery(it, HOUSE_SCALE) },
            { GarlandHouse(it, HOUSE_SCALE) }, { MillHouse(it, HOUSE_SCALE) }, { PlainHouse(it, HOUSE_SCALE) },
            { ShopHouse(it, HOUSE_SCALE) }
        )
    }
}

/**
 * The street life of the town: built when attached, it makes the WelriVex controller on its
 * container, lays out the streets and the places men walk to, and puts the carriage on the front
 * street.
 */
class StreetLifePart(private val landscape: StreetLandscape) : LandscapePart("street") {
    lateinit var welriVex: WelriVex
        private set
    var carriage: Carriage? = null
        private set

    init {
        // The part's distance of 400 is the depth of the front street and the sound reference z
        // set on attach.
        setDistance(400f)
    }

    private companion object {
        /**
         * BENCH_MS is the time between bench turns. BENCH_HOUSE is an index into doorLocations,
         * which are in house order, so at least 4 houses are needed.
         */
        const val BENCH_MS = 15000L
        const val BENCH_HOUSE = 3
    }

    override fun doAttach() {
        val w = WelriVex(view, contentContainer, landscape.getSoundManager())
        w.referenceZ = 400f
        welriVex = w
        w.addStreet(Street(-700f, 700f, 400f))
        val back = Street(-700f, 700f, 600f)
        w.addStreet(back)
        w.houses = landscape.houses
        landscape.houses.forEachIndexed { i, house ->
            val door = house.rooms.flatMap { it.parts }.filterIsInstance<Door>().first()
            // Door locations are added in house order, so doorLocations[i] belongs to houses[i].
            w.addDoorLocation(DoorLocation(w, door, "door$i", back, null))
        }
        // Places are laid out before the pedestrian manager is created, since the crowd is made
        // from them.
        layOutPlaces(w)
        w.addScene(VehicleStreet(w))
        val c = Carriage(w)
        c.worldX = -150f
        c.worldZ = 400f
        c.start()
        carriage = c
        w.createPedestrianManager().start()
        // Removed again in doDetach.
        w.context.stage.clock.onTick.add(benchDriver)
    }

    /**
     * The places men walk to and stay at: the avenue from the front, across the back street, to
     * the market at its far end; two benches on the far side of the front street; the walkway
     * along the front.
     */
    private fun layOutPlaces(welriVex: WelriVex) {
        // The avenue runs at x -30..30 from depth 900 to 330, crossing the back street (600) and
        // the front street (400).
        val avenue = Renderable(-30f, 30f, 900f, 330f)
        welriVex.addAvenue(avenue)
        val market = Gathering(welriVex, 0.5f, GatheringSchedule(10f, 20f))
        // Three rows of four gives 12 entrances; at a fill ratio of 0.5, that is 6 visitors.
        for (z in listOf(860f, 880f, 900f)) {
            for (x in listOf(-60f, -20f, 20f, 60f)) market.addEntrance(avenue, x, z)
        }
        welriVex.gathering = market
        val front = welriVex.streets[0]
        // Both benches stand at depth 430, 30 behind the front street.
        welriVex.addBench(Bench(front, -420f, 430f, 3, 0.5f))
        welriVex.addBench(Bench(front, 300f, 430f, 3, 0.5f))
        welriVex.addWalkway(Walkway(-760f, 760f, 340f, 3f))
    }

    /** The bench and gate by the door of the bakery, and the scenario that joins them to it. */
    var benchScenario: DoorBenchScenario? = null
        private set
    var gate: GateLocation? = null
        private set
    private var benchTime = 0L
    private var benchTurn = 0

    /**
     * Every BENCH_MS of the landscape's time a man comes to the bakery's door and bench: in turn
     * one comes out of the house, and one walks up the street to it. The scenario is laid out at
     * the first turn, when the door is on the screen.
     */
    private val benchDriver = EventListener<Any?> { dt ->
        benchTime += dt as Long
        // Resetting to 0 drops any overshoot, so turns are at least BENCH_MS apart. A turn skipped
        // while men are disabled leaves benchTurn as it is.
        if (benchTime < BENCH_MS) return@EventListener
        benchTime = 0
        if (!WelriVex.isMenEnabled) return@EventListener
        // The scenario is built at the first turn, when the door's screen position is known.
        val scenario = benchScenario ?: createBenchScenario()
        val pm = welriVex.getPedestrianManager()
        val man = pm.obtainMan()
        // Post-increment: turn 0 (the first) has a man come out of the door, and turns then
        // alternate.
        if (benchTurn++ % 2 == 0) {
            scenario.doorLocation.emerge(man)
        } else {
            man.placeAt(pm.randomiseStreetEntrance(welriVex.streets[1]))
            man.runScript(scenario.scriptFor(man))
        }
    }

    private fun createBenchScenario(): DoorBenchScenario {
        val location = welriVex.doorLocations[BENCH_HOUSE]
        val doorX = location.getDoorWorldX()
        // The three seats are 60, 90 and 120 to the right of the door, 40 deeper than it.
        val bench = SeatBench(location.doorZ + 40f, listOf(doorX + 60f, doorX + 90f, doorX + 120f))
        val gate = GateLocation()
        gate.road = location.street
        gate.x = doorX - 60f
        gate.z = location.doorZ
        this.gate = gate
        // The cast throws if the location's street is null or not a Street.
        val scenario = DoorBenchScenario(location.street as Street, bench, location, gate, location.doorZ + 20f)
        scenario.attachListeners()
        benchScenario = scenario
        return scenario
    }

    override fun doDetach() {
        carriage?.dispose()
        carriage = null
        // The tick listener is removed before welriVex is disposed.
        welriVex.context.stage.clock.onTick.remove(benchDriver)
        welriVex.dispose()
    }
}
