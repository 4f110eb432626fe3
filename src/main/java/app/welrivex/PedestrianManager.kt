/*
 * Keeps a crowd of men on the streets near a target size that comes from the hour's activity
 * factor, the weather, a notable date and an active holiday. start() seeds the scene with seated
 * men, gathering visitors and walkway strollers, fills up to the target with walkers, then listens
 * to spawner ticks, moment changes and holiday changes; every spawner tick adds one man through
 * updateMen(true) and re-targets the spawner. Each walker gets a start and a finish Rect on a
 * street, avenue, walkway, pavement or destination, a route from the router, and a script. Men
 * given manExitListener are taken out of welriVex and disposed when they fire onExit, and the size
 * of the men list, changed only by addMan and removeMan, is pushed to the spawner and the crowd
 * stats. dispose() drops start's subscriptions, once only.
 */
package app.welrivex

import util.RandomUtil as RandomSource
import app.debug.Log
import app.entrance.Entrance
import landscape.LandscapeContextDelta
import logging.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent as Actor2dEvent
import seats.SitScript
import seats.Waypoint
import stroll.Stroll
import town.DoorWalkIn
import app.street.man.Man
import town.ManFactory
import town.Router
import app.street.man.RouteScript
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Open so that subclasses can override chooseMan and chooseRoute, the two protected open hooks
 * below.
 */
open class PedestrianManager(val welriVex: WelriVex) {
    val activityCurve = ActivityCurve(welriVex.getContext())
    private var disposed = false
    /**
     * Multiplied by the activity factor and truncated in computeTargetCount: with a factor of 0.5,
     * 25 * 0.5 = 12.5 gives 12.
     */
    private var maxMen: Int = 25
    /**
     * Only addMan and removeMan change this list, and both then push its size through
     * updateCrowdCount.
     */
    private val men = ArrayList<Man>()
    val router = Router(welriVex)
    private val clock = welriVex.getContext().stage.clock
    private var spawner = Spawner(this.clock)
    val manFactory = ManFactory(welriVex.getMenLayer())
    /**
     * Stays -1 until updateNextCheckTime finds a gathering; refreshMen reads it only when a
     * gathering exists.
     */
    private var nextCheckTime = -1.0f
    /**
     * Re-targets the spawner only when the delta carries a momentDelta whose moment flag is set;
     * any other context change is ignored.
     */
    private val momentListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            var delta = event as LandscapeContextDelta
            var momentDelta = delta.momentDelta
            if (momentDelta != null && momentDelta.moment) {
                updateSpawner()
            }
        }
    }

    var holidayVisitors: HolidayVisitors? = null
        private set
    private val holidayListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateHolidayVisitors()
        }
    }
    /**
     * Runs on each spawner tick: one man is added with route checks on, then the target count is
     * recomputed for the current hour.
     */
    private val updateListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateMen(true)
            updateSpawner()
        }
    }
    /**
     * Removes itself from the man's onExit first, so it handles each man once, then disposes him
     * even if welriVex no longer holds him.
     */
    private val manExitListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as Actor2dEvent
            val man = e.actor as Man
            man.onExit.remove(this)
            if (welriVex.containsMan(man)) {
                welriVex.removeMan(man)
            }
            man.dispose()
        }
    }

    companion object

    /**
     * Returns null when there are no avenues; otherwise it places the entrance at the avenue's
     * startZ on edge 3, side 2. The random float times the list size, truncated, picks the index.
     */
    fun randomiseAvenueEntrance(candidate: Renderable? = null): Rect? {
        if (!welriVex.hasAvenues ) return null

        var avenue = candidate ?: welriVex.avenues[(RandomSource.nextFloat() * welriVex.avenues.size).toInt()]
        val r = Rect()
        r.road = avenue
        r.setSide(2)
        r.edge = 3
        r.z = avenue.startZ
        r.x = avenue.getEdgeX(r.z, 3)
        return r
    }

    /**
     * Needs a non-empty avenue list when no candidate is given. If findRoadAt reports a road
     * crossing at the chosen z, z is pushed one unit past that road's end or one unit before its
     * start, with even odds. x and edge are set only when edge is non-zero.
     */
    fun randomiseAvenueLocation(candidate: Renderable?, edge: Int = 0): Rect {
        var avenue = candidate ?: welriVex.avenues[(RandomSource.nextFloat() * welriVex.avenues.size).toInt()]
        val r = Rect()
        r.road = avenue
        r.z = avenue.startZ + RandomSource.nextFloat() * (avenue.endZ - avenue.startZ )

        val t = welriVex.findRoadAt(r.z);
        if (t != null) {
            r.z = if (RandomSource.nextFloat() < 0.5) t.endZ + 1 else t.startZ - 1
        }
        if (edge != 0) {
            r.edge = edge
            r.x = avenue.getEdgeX(r.z, edge)
        }
        return r;
    }

    /**
     * Type 6 men are marked special and non-wanderers before setup; used for gathering visits and
     * entrance placements.
     */
    private fun createMan(): Man {
        val man = manFactory.create(6)
        man.isSpecial = true
        man.isWanderer = false
        man.setup()
        return man;
    }

    /**
     * Null when there are no benches.
     */
    private fun randomBench() = if (welriVex.benches.isEmpty()) null else welriVex.benches[(welriVex.benches.size * RandomSource.nextFloat()).toInt()]

    /**
     * Street-only men start anywhere along a street. Others enter at a street end with chance 0.7
     * or at an avenue start with chance 0.3, and always at a street end when there are no avenues;
     * an r2 of 0.8 with avenues gives an avenue entrance.
     */
    fun randomiseRouteStart(man: Man): Rect {
        if (man.isStreetOnly) {
            return randomiseStreetStart(null)
        }
        var streetProjection = if (!welriVex.hasAvenues ) 1.0f else 0.7f
        val r2 = RandomSource.nextFloat()
        var r : Rect? = null
        if (r2 < streetProjection) {
            r = randomiseStreetEntrance()
        } else if (r2 < 1.0f) {
            r = randomiseAvenueEntrance()
            if (r == null) {
                r = randomiseStreetEntrance()
            }
        }
        return checkNotNull(r);
    }

    /**
     * Used when checkRoute is false, as in populate: men appear somewhere along a road instead of
     * at its ends, half on streets and half on avenues when avenues exist. The avenue branch is
     * called with edge 0, so its edge and x stay unset.
     */
    private fun chooseRandomRoute(man: Man): Rect {
        if (man.isStreetOnly) {
            return randomiseStreetStart(null)
        }
        val type = RandomSource.nextFloat() < 0.5
        if (type || man.isStreetOnly || welriVex.avenues.size == 0) {
            return randomiseStreetStart(null)
        } else {
            return randomiseAvenueLocation(null)
        }
    }

    fun routeBetween(start : Rect, finish: Rect) = router.findRoute(start, finish)

    /**
     * Street-only men must start on a Street, or this throws; they finish at an end of that same
     * street. All other men go through chooseRoute.
     */
    fun randomiseRouteFinish(man: Man,  start: Rect, inRush: Boolean = false): Rect {
        if (man.isStreetOnly) {
            if (start.road !is Street) {
                throw IllegalStateException("start.road is not Street for profileProjection")

            }
            val s = start.getSide()
            // Start side 1 gives finish side 2 and start side 2 gives 1, so the man crosses the
            // street; side -1 flips a coin.
            val p2 = if (if (s == -1) RandomSource.nextFloat() < 0.5 else start.getSide() != 1) 1 else 2
            if (start.road !is Street) {
                Log.severe("road is not Street")
            }
            return randomiseStreetEntrance((start.road as Street), p2)
        }
        return chooseRoute(man, start, inRush)
    }

    fun randomStreet(): Street {
        // The random index picks from getStreetIndices, and the value found there indexes streets.
        return welriVex.streets[(welriVex.getStreetIndices()[(RandomSource.nextFloat() * welriVex.getStreetIndices().size).toInt()]) ]
    }

    /**
     * Side 1 puts the point at startX with edge 2, side 2 at endX with edge 1; side -1 flips a
     * coin.
     */
    fun randomiseStreetEntrance(street: Street? = null, side: Int = -1): Rect {
        val s = street ?: randomStreet()
        val r = Rect()
        r.road = s
        r.setSide(if (side == -1) if (RandomSource.nextFloat() < 0.5) 1 else 2 else side)
        if (r.getSide() == 1) {
            r.x = s.startX
            r.edge = 2
        } else  {
            r.x = s.endX
            r.edge = 1
        }

        val t = RandomSource.nextFloat()
        // Uses 1 - t, so t = 0 gives endZ; with startZ 10, endZ 20 and t 0.25, z = 10 + 0.75 * 10
        // = 17.5.
        r.z = s.startZ + (1 - t) * (s.endZ - s.startZ)

        return r
    }

    fun randomiseStreetStart(street: Street?): Rect {
        val s = street ?: randomStreet()
        val r = Rect()
        r.road = s
        r.x = s.randomX()
        r.z = s.randomZ()
        val n = RandomSource.nextFloat()
        r.edge = if (n < 0.5) 1 else 2
        return r
    }

    /**
     * The holiday test runs only when the notable-date test fails, so with both in effect the
     * chance is 0.2 + 0.8 * 0.1 = 0.28.
     */
    private fun createEventMan(): Man? {
        val ls = welriVex.getContext()
        val sd = ls.getCalendar()
        if (sd.isNotableDate(3) && RandomSource.nextFloat() < 0.2 ||
            ls.holiday.isActive() && RandomSource.nextFloat() < 0.1) {
            val m = manFactory.create(5);
            m.setup()
            return m
        }
        return null
    }

    /**
     * Creates a rush-hour man with a 50% chance during the morning or afternoon rush.
     */
    private fun createRushHourMan(): Man? {
        if (isMorningRush()) {
            if (RandomSource.nextFloat() < 0.5) {
                val m = manFactory.create(4)
                m.setup()
                return m;
            }
        } else if (isAfternoonRush()) {
            if (RandomSource.nextFloat() < 0.5) {
                val m = manFactory.create(4)
                m.setup()
                return m;
            }
        }
        return null
    }

    private fun updateNextCheckTime() {
        val gathering = welriVex.getGathering() ?: return
        // Spaces visits evenly over the schedule: fill ratio 0.5, duration 3600 and capacity 20
        // give 1 / 0.5 * 3600 / 20 = 360 clock units.
        val interval = 1 / gathering.getFillRatio() * gathering.schedule.getDuration() / gathering.getCapacity()
        nextCheckTime = clock.time + interval
    }

    private fun updateSpawner() {
        val count = computeTargetCount()

        // The interval is fixed; only the target count changes between calls.
        spawner.setInterval(20000f)
        spawner.setTargetCount(count)
        spawner.update()
    }

    /**
     * Visitors are created on the first active holiday and then only toggled; dispose clears the
     * reference.
     */
    private fun updateHolidayVisitors() {
        val isActive = welriVex.getContext().holiday.isActive()
        if (isActive && holidayVisitors == null) {
            holidayVisitors = HolidayVisitors(this)
        }

        if (holidayVisitors != null) {
            holidayVisitors?.setActive(isActive)
        }
    }

    /**
     * Sends a new man from a route start to a free entrance of the gathering.
     */
    private fun runGatheringVisit() {
        val gathering = welriVex.getGathering() ?: return
        if (gathering.isEnabled() && gathering.isOpen()) {
            // Returns before creating a man when no free entrance is found.
            val locationTo = gathering.randomEntrance(true) ?: return
            val man = createMan()

            val locationFrom = welriVex.getPedestrianManager().randomiseRouteStart(man)

            val route = welriVex.getPedestrianManager().router.findRoute(locationFrom, locationTo)

            val walking = RouteScript(man, route)
            man.runScript(walking)
        }
    }

    /**
     * @return target crowd count to be created by spawner
     */
    private fun computeTargetCount(): Int {
        // Stays zero when men are disabled or no temperature is provided. Maximum 25, factor 0.5:
        // 12, doubled to 24 on notable date 3, plus 2 during a holiday gives 26; the doubling
        // comes after truncation.
        val ls = welriVex.getContext();
        var count = 0;
        if (WelriVex.isMenEnabled && ls.getWeather().temperature.isProvided()) {
            count = (maxMen * activityCurve.activityFactor).toInt()
            if (ls.getCalendar().isNotableDate(3)) {
                count *= 2;
            }
            if (ls.holiday.isActive()) {
                count += 2
            }
        }
        return count
    }

    private fun isAfternoonRush(): Boolean {
        val h = welriVex.getContext().moment.getLocalRealHour()
        // Both bounds are exclusive: hours 14 and 16 themselves are outside the window.
        return h > 14 && h < 16
    }

    private fun isMorningRush(): Boolean {
        val h = welriVex.getContext().moment.getLocalRealHour()
        return h > 8 && h < 9
    }

    /**
     * Keeps the spawner's count and the crowd stats equal to the men list after each change.
     */
    private fun updateCrowdCount() {
        val n = men.size
        spawner.setCount(n)
        welriVex.getContext().crowdStats.setMenCount(n)
    }

    /**
     * Put men into the world.
     * @param count target men count, -1 to compute it
     */
    fun populate(count: Int = -1) {
        if (!WelriVex.isMenEnabled) return
        if (!welriVex.getContext().getWeather().temperature.isProvided()) return

        spawnSeatedMen()
        spawnGatheringMen()
        spawnWalkers()

        // The deficit is taken after the three seeding passes from men.size; a target at or below
        // that size runs no loop, while target 14 with 5 men runs updateMen(false) 9 times.
        var i = count
        if (i == -1) {
            i = computeTargetCount()
        }
        i -= this.men.size
        for (j in 0 until i) {
            this.updateMen(false)
        }
    }

    /**
     * private method to spawn already seated men, at the start of the run.
     */
    private fun spawnSeatedMen() {
        // Read once, so every seat in this pass uses the same factor.
        val activityFactor = activityCurve.activityFactor
        for (seating in welriVex.seatings) {
            if (!seating.isAvailable()) {
                continue
            }
            val seatCount = seating.getSeatCount()
            for (i in 0 until seatCount) {
                // A seat is filled when the draw is at most occupancy chance times factor and a
                // free seat remains: chance 0.6 and factor 0.5 fill about 30% of seats. The empty
                // branch skips the seat.
                if (RandomSource.nextFloat() > seating.getOccupancyChance() * activityFactor || !seating.hasFreeSeat()) {
                } else {
                    val man = chooseMan(6)
                    man.onExit.add(manExitListener)
                    val seat = seating.takeSeat(man, i)
                    if (seat == null) {
                        Logger.report(IllegalStateException("seat not found"))
                    } else {
                        val script = SitScript(seating, seat)
                        // Instant, so the man appears already seated rather than walking in.
                        script.setInstant(true)
                        man.runScript(script)
                    }
                }
            }
        }
    }


    /**
     * private method to place men at the entrances of the gathering, at the start of the game.
     */
    private fun spawnGatheringMen() {
        val gathering = welriVex.getGathering() ?: return
        if (gathering.isEnabled() && gathering.isOpen()) {
            // Expected occupancy; the jitter plus 0.5 before floor rounds it with noise, and
            // capacity 10 at ratio 0.5 gives x = 5 and k from 4 to 6, clamped to 0..capacity.
            val x = gathering.getFillRatio() * gathering.getCapacity()
            val f = RandomSource.randomFloat(x - 0.75f, x + 0.75f) + 0.5f
            var k = floor(min(gathering.getCapacity(), max(0.0f, f)).toDouble()).toInt()
            // Needs at least two entrances here. At most three men are placed in all, since only
            // one more follows whatever k remains.
            if (k >= 2) {
                val entrances = gathering.getEntrances()
                placeManOn(entrances[0])
                placeManOn(entrances[1])
                k -= 2
            }
            if (k != 0) {
                placeManOn(gathering.randomEntrance(true))
            }
        }
    }

    /**
     * Adds no exit listener to the man.
     */
    fun placeManOn(loc: Entrance?) {
        createMan().placeAt(loc)
    }

    fun spawnDoorTrip() {
        if (welriVex.doorLocations.isEmpty()) return
        // Only a DoorLocation starts a trip; any other entry in doorLocations makes this call do
        // nothing.
        val location = welriVex.doorLocations[(welriVex.doorLocations.size.toFloat() * RandomSource.nextFloat()).toInt()]
        val doorLoc = if (location is DoorLocation) location else null
        if (doorLoc != null) {
            val man = createManOfType(1)
            man.onExit.add(manExitListener)
            val side = if (RandomSource.nextFloat() < 0.5) 1 else 2
            val walkIn = DoorWalkIn(man, doorLoc, side)
            // The walk-in disposes itself when done and is ticked by the stage clock.
            walkIn.setAutoDispose(true)
            walkIn.setTicker(welriVex.getContext().stage.clock)
            walkIn.start()
        }
    }

    /**
     * Sets the men count reached when the activity factor is full.
     * @param count
     */
    fun setMaxMen(count: Int) {
        this.maxMen = count
    }

    fun updateMen(checkRoute: Boolean) {
        this.refreshMen(checkRoute)
    }

    /**
     * Every subscription made here is removed again in dispose.
     */
    fun start() {
        spawner.onSpawn.add(updateListener)
        populate(-1)
        updateSpawner()
        updateNextCheckTime()
        updateHolidayVisitors()
        val ls = welriVex.getContext()
        ls.onChange.add(momentListener)
        ls.holiday.onActiveChange.add(holidayListener)
    }

    fun addMan(man: Man) {
        men.add(man)
        updateCrowdCount()
    }

    /**
     * An unknown man is logged and ignored, so removing twice leaves the count unchanged.
     */
    fun removeMan(man: Man) {
        val i = men.indexOf(man)
        if (i == -1) {
            Log.severe("Man.dispose(), man not found in WelriVex.men")
            return
        }
        men.removeAt(i)
        updateCrowdCount()
    }

    /**
     * Random type, set up, with the exit listener already attached.
     */
    fun obtainMan(): Man {
        var man = manFactory.createRandom()
        man.setup()
        man.onExit.add(manExitListener)
        return man
    }

    fun dispose() {
        // A second call does nothing; men already in the list are not disposed here.
        if (disposed) return;
        disposed = true
        val ls = welriVex.getContext()
        ls.onChange.remove(momentListener)
        ls.holiday.onActiveChange.remove(holidayListener)
        manFactory.dispose()
        spawner.onSpawn.remove(updateListener)
        spawner.dispose()
        holidayVisitors?.dispose()
        holidayVisitors = null
    }

    /**
     * With -1, good weather first tries a rush-hour man and any weather then tries an event man;
     * if neither appears, type 1 is made in good weather and type 3 otherwise. Any other type is
     * created directly.
     */
    protected open fun chooseMan(manType: Int ): Man {
        var m: Man? = null
        val good = isGoodWeather()
        var v = manType
        if (v == -1) {
            if (good) {
                m = createRushHourMan()
            }
            if (m == null) {
                m = createOptionalMan()
            }

            v = if (!good) 3 else 1

        }
        if (m == null) {
            m = manFactory.create(v)
            if (v == 6) {
                m.isSpecial = true
                m.isWanderer = false
            }
            m.setup()
        }
        return m
    }

    protected open fun chooseRoute(man: Man, start: Rect?, inRush: Boolean): Rect {
        var entrance : Rect? = null
        val walkways = welriVex.walkways
        // Chance grows with walkway count: 3 walkways give 0.6, and 5 or more always pick a
        // walkway exit.
        if (RandomSource.nextFloat() < walkways.size * 0.2) {
            val w = walkways[RandomSource.randomInt(0, walkways.size - 1)]
            return w.randomExit()
        } else {
            if (ManFactory.isType(man, 6)) {
                val pavements = welriVex.pavements
                if (RandomSource.nextFloat() < pavements.size * 0.2) {
                    val target = pavements[RandomSource.randomInt(0, pavements.size - 1)]
                    val p = target.findWaypoint(man)
                    // A pavement waypoint is used only when the start is a Waypoint with a
                    // different owner id; otherwise the choice falls through.
                    if (p != null && start is Waypoint) {
                        val wp1 = start.getOwner()
                        val wp2 = p.getOwner()
                        if (wp1.id != wp2.id) {
                            return p
                        }
                    }
                }
            }
        }

        var streetProjection: Float
        var avenueProjection: Float
        if (!inRush && welriVex.hasDestinations()) {
            streetProjection = 0.50f
            avenueProjection = 0.75f
        } else {
            streetProjection = 0.70f
            avenueProjection = 1.0f
        }
        // Without avenues or for street-only men the threshold is avenueProjection. Off-rush with
        // destinations, state below 0.5 picks a street, below 0.75 an avenue and the rest a
        // destination; in a rush or without destinations, 0.7 street and 0.3 avenue, and no
        // destination.
        val o = if (!welriVex.hasAvenues || man.isStreetOnly) avenueProjection else streetProjection
        val state = RandomSource.nextFloat()
        if (state < o) {
            val s1 = welriVex.getStreetIndices()[(RandomSource.nextFloat() * welriVex.getStreetIndices().size).toInt()]
            val s = welriVex.getRoads()[s1] as Street
            val side = if (RandomSource.nextFloat() < 0.5) 1 else 2
            // A finish on the same street and side as the start is moved to the opposite side.
            entrance = randomiseStreetEntrance(s, if (start != null && start.road === s && start.getSide() == side) {
                if (start.getSide() == 1) 2 else 1
            } else side)
        }
        else if (state < avenueProjection) {
            val i = (RandomSource.nextFloat() * welriVex.avenues.size).toInt()
            var avenue = welriVex.avenues[i]
            if (start != null && start.road === avenue) {
                // Takes the next avenue, wrapping around; with only one avenue it is the same one.
                avenue = welriVex.avenues[(i + 1) % welriVex.avenues.size]
            }
            entrance = randomiseAvenueEntrance(avenue)
        }
        else if (state < 1.0f) {
            // A start that is a Bench is passed on to randomDestination, which receives null
            // otherwise.
            var bench = if (start is Bench) start else null
            entrance = welriVex.randomDestination(bench)
        }

        return checkNotNull(entrance)
    }

    /**
     * Spawns one man: a gathering visitor, a door trip, a bench sitter or a walker.
     * @param checkRoute if true, gathering visits, door trips and benches may be chosen.
     */
    protected fun refreshMen(checkRoute: Boolean) {
        // Order of choice: a due gathering visit, then a 10% door trip, then a new man; each of
        // the first two returns without adding a walker.
        if (checkRoute && welriVex.getGathering() != null && nextCheckTime < clock.time) {
            runGatheringVisit()
            updateNextCheckTime()
            return
        }

        if (checkRoute && RandomSource.nextFloat() < 0.1 && WelriVex.isDoorTripsEnabled && welriVex.getHouses() != null && welriVex.hasDestinations()) {
            spawnDoorTrip()
            return
        }

        val man = chooseMan(-1)
        man.onExit.add(manExitListener)

        var isAfternoonRush = false
        var rush = false

        // Only type 4 men get rush flags; a morning rush passes inRush, which switches chooseRoute
        // to its rush thresholds.
        if (man.type == 4) {
            if (isMorningRush()) {
                rush = true;
            } else if (this.isAfternoonRush()) {
                isAfternoonRush = true
            }
        }

        // Afternoon-rush men skip benches. A missing or occupied bench falls through to a walking
        // route.
        if (checkRoute && !isAfternoonRush && RandomSource.nextFloat() < 0.25 ) {
            val bench = randomBench();
            if (bench != null && !bench.isOccupied()) {
                bench.occupy(man);
                return
            }
        }

        val start = if (checkRoute) randomiseRouteStart(man) else chooseRandomRoute(man)

        val finish = randomiseRouteFinish(man, start, rush)
        val route = router.findRoute(start, finish)
        man.runScript(RouteScript(man, route))
    }

    /**
     * Protected hook; by default it forwards to createEventMan.
     */
    protected fun createOptionalMan() = createEventMan()

    fun spawnWalkers() {
        for (w in welriVex.walkways) {
            val activityFactor = activityCurve.activityFactor
            // Rounds density times factor at random: density 2.4 and factor 0.5 give 2.2 - r, so 2
            // men when r is at most 0.2 and 1 otherwise, 1.2 on average.
            val n = (w.density * activityFactor + 1 - RandomSource.nextFloat()).toInt()
            for (i in 0 until n) {
                val s = w.randomSpot()
                val m = chooseMan(-1)
                m.onExit.add(manExitListener)
                m.placeAt(s)
                m.runScript(Stroll(w, m))
            }
        }
    }

    /** A point on the door's street from which a man walks to the door. */
    fun findStreetPoint(man: Man, location: DoorLocation): Rect = randomiseStreetEntrance(location.street as Street)

    /** A random point on the street, where a visitor comes in. */
    fun createStreetPoint(street: Street): Rect = randomiseStreetStart(street)

    /** Where a man bound for the finish (a gate) starts. */
    fun findStart(man: Man, finish: Rect): Rect = randomiseRouteStart(man)

    /**
     * Adds no exit listener; spawnDoorTrip attaches it itself.
     */
    fun createManOfType(type: Int): Man {
        val m = manFactory.create(type)
        m.setup()
        return m
    }

    protected fun isGoodWeather(): Boolean {
        val ls = welriVex.getContext()
        val h = ls.moment.getLocalRealHour()
        val f = ls.getWeather().feelsLikeTemperature.safeValue
        // Good means hours 7 to 21 inclusive and a feels-like temperature of at least -30 or
        // unknown (NaN); hour 22 is never good.
        return !(h < 7 || h > 21) && (java.lang.Float.isNaN(f) || f >= -30.0f)
    }
}
