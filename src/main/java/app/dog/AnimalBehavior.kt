/*
 * Drives one village character through an endless cycle of scripted scenes chosen by mood stage,
 * season and weather. tryNextAction draws weighted candidates from pickNextAction, keeps the first
 * one whose climate profile fits the current landscape, and runs it as the sub-script. When a
 * scene ends, onIdleFinished starts a timed WaitScript, and the end of that wait calls
 * tryNextAction again, so scenes and waits alternate. The start methods let outside code jump
 * straight to a given scene; each first ends a busy episode and refreshes the season id. While the
 * busy flag is set through setBusy, tryNextAction and updateAction only start another wait, and
 * weather changes and frame updates keep the shared mood object current.
 */
package app.dog

import app.spine.ActorModel
import app.spine.ActorBuilder
import time.TimeUtils
import app.time.Clock
import landscape.SpineStateHost
import app.debug.DebugFlags
import core.Feedback
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import app.random.RandomSource
import app.random.WeightedPicker
import app.script.ScriptComponent
import script.WaitScript
import app.walk.ClimateProfiles
import app.walk.LandscapeController
import app.walk.YoScriptCondition
import app.walk.VillageLifePart
import app.walk.getLife
import app.skel.GrandpaActorScript
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * Each call to runSubScript here passes the listener to call when that script finishes, and the
 * subScript slot holds the scene or wait currently started.
 */
class AnimalBehavior(skelCreature: ActorModel) : ActorScript(skelCreature) {
    /**
     * Mood state handed to most scenes; it is created in init from the landscape, decayed in
     * onUpdate and refreshed on every weather change.
     */
    val animalState: WoodcutterMood
    /**
     * Changed only through setBusy and stopHorseAction; while true, tryNextAction and updateAction
     * start an idle wait instead of choosing a scene.
     */
    private var busy: Boolean = false
    private val creature = skelCreature
    private val landscape: SpineStateHost = skelCreature.landscapeView
    /**
     * Null when the screen controller is not a LandscapeController; getPixiRoot then throws, so
     * the horse, chicken and dog lookups all need it set.
     */
    private val life: VillageLifePart? = (this.landscape.getScreenController() as? LandscapeController)?.getLife()
    /**
     * Built on first access, so the climate profiles are not read until isActionAllowed first
     * needs them; its keys are matched against each scene's actorId.
     */
    private val moodActions: Map<Any, Any> by lazy {
        ClimateProfiles.INSTANCE.getProfiles()
    }
    /**
     * Seeded with the fixed value 1 and used only for the first WorkoutCharacter argument in
     * startWorkoutAction.
     */
    private val randomizer = RandomSource(1)
    /**
     * Draws the idle wait lengths in startIdleWait.
     */
    private val rng: Random = Random(Feedback.randomSeed())
    private var seasonId: String
    /**
     * Pool for updateSeason outside winter; a winter day always gives winter2, which is not in
     * this list.
     */
    private val seasonIds: List<String> = listOf("holiday", "normal")
    /**
     * Runs when an idle wait ends and starts the next choice of scene.
     */
    private val onActionFinished = object : ScriptComponent.FinishListener {
        override fun onFinish(s: ScriptComponent) {
            tryNextAction()
        }
    }
    // One listener object, so that onFinish removes the one onActivate added.
    private val weatherListener = EventListener<Any?> { this.onWeatherChanged() }
    /**
     * Runs when a scene ends and always follows it with an idle wait, which closes the scene and
     * wait cycle.
     */
    private val onIdleFinished = object : ScriptComponent.FinishListener {
        override fun onFinish(s: ScriptComponent) {
            startIdleWait()
        }
    }


    val isBusy: Boolean
        get() = this.busy

    val currentSeasonId: String
        get() = this.seasonId

    val currentAction: ScriptComponent?
        get() = this.subScript

    companion object {
        /**
         * nextInt with an IntRange includes both ends, so debug builds wait 4000 or 4001 and other
         * builds 20000 to 30000, outside landscape mode 4.
         */
        private val defaultDelayRange = if (DebugFlags.isDebug) IntRange(4000, 4001) else IntRange(20000, 30000)
        /**
         * Used whenever the landscape mode is 4, even in debug builds.
         */
        private val seasonDelayRange = IntRange(20000, 30000)
    }

    init {
        this.animalState = WoodcutterMood(this.landscape)
        // The first id ignores the real season, so it is holiday or normal even in winter until
        // updateSeason runs.
        this.seasonId = this.seasonIds.random()
    }

    /**
     * Runs before each scene starts; in winter the result is always winter2, otherwise a fresh
     * random draw from seasonIds.
     */
    private fun updateSeason() {
        this.seasonId = if (this.landscape.getLandscapeContext().getDay().getSeasonId() == "winter") "winter2" else this.seasonIds.random()
    }

    /**
     * Tests the profile stored under the scene's actorId against the live landscape; a scene with
     * no profile throws instead of being skipped.
     */
    private fun isActionAllowed(b: GrandpaActor): Boolean {
        val scriptCondition = this.getMoodActions()[b.actorId]
            ?: throw IllegalStateException("Required value was null.")
        val n = scriptCondition as YoScriptCondition
        // The integer range becomes a float range with the same ends, so a profile temp of 5..20
        // accepts 20.0 but rejects 20.5.
        val temp = n.temp.first.toFloat()..n.temp.last.toFloat()
        val weather = this.landscape.getLandscapeContext().getWeather()
        val timeOfDay = TimeUtils.getHour(this.landscape.getLandscapeContext().moment.getLocalTime())
        val sky = this.landscape.getLandscapeContext().getWeather().sky
        val clouds: Any? = sky.clouds
        val precipitation = sky.precipitation
        val night = this.landscape.getLandscapeContext().lighting.isNight()
        val contains = n.seasons.contains(this.landscape.getLandscapeContext().getDay().getSeasonId())
        var z = false
        // The season must be listed, the profile's cloud list must be empty or hold the current
        // clouds, and the temperature must lie inside the range.
        if (contains && (n.clouds.isEmpty() || n.clouds.contains(clouds)) && temp.contains(weather.temperature.value)) {
            val hour = n.hour
            val c1 = hour.first
            // Both hour ends are inclusive: with hour 6..18, an hour of 18 passes and 19 fails.
            // Night, precipitation and overcast each reject the scene unless the profile sets the
            // matching ignore flag.
            if (timeOfDay <= hour.last && c1 <= timeOfDay && (n.ignoreNight || !night) && (n.ignorePrecip || !precipitation.isPrecipitation()) && (n.ignoreOvercast || !sky.isOvercast())) {
                z = true
            }
        }
        return z
    }

    /**
     * Ends a busy episode: nothing happens unless busy; otherwise the running sub-script is
     * cancelled and cleared, busy is cleared, and the horse actor's script, cast to
     * GrandpaActorScript without a check, is asked to schedule its next step.
     */
    private fun stopHorseAction() {
        if (!this.busy) {
            return
        }
        this.subScript?.cancel()
        this.subScript = null
        this.busy = false
        (this.getPixiRoot().getChildByNameOrNull("horse") as? ActorModel)?.let {
            (it.getScript() as GrandpaActorScript).scheduleNext()
        }
    }

    /**
     * False at night, when no chicken actor exists, when its part is not an ActorBuilder, or when
     * its spine object has not finished loading.
     */
    private fun isChickenLoaded(): Boolean {
        if (this.isContextBusy()) {
            return false
        }
        val chickenActor = this.getPixiRoot().getChildByNameOrNull("chicken") as? ActorModel
            ?: return false
        val builder = (chickenActor.getPart() as? ActorBuilder)
        return builder?.spineObject?.isLoaded() ?: false
    }

    @JvmName("moodActionsMap") private fun getMoodActions(): Map<Any, Any> = this.moodActions

    private fun getPixiRoot(): DisplayObjectContainer {
        val w = this.life ?: throw IllegalStateException("Required value was null.")
        return w.getPixiRoot()
    }

    private fun getDog(): ActorModel? {
        return this.getPixiRoot().getChildByNameOrNull("dog") as? ActorModel
    }

    /**
     * Counts chickens per zone value and builds a scene from the most common zone; returns null
     * when the chicken is not loaded or the flock is missing or empty, and tryNextAction then
     * draws again.
     */
    private fun chooseMostFrequentAction(): GrandpaActor? {
        if (!isChickenLoaded()) {
            return null
        }

        val frequencyMap = mutableMapOf<Int, Int>()

        this.life?.chickenFlock?.forEachChicken { chicken ->
            val actionId = chicken.getZone()
            frequencyMap[actionId] = frequencyMap.getOrDefault(actionId, 0) + 1
        }

        // With zones 25, 25 and 3 the counts are 25 to 2 and 3 to 1, so 25 wins and door scene 1
        // is returned.
        val mostFrequentActionId = frequencyMap.entries.maxByOrNull { it.value }?.key
            ?: return null

        // This copies what most of the flock is doing: state 25 gives a door scene, anything else gives
        // a bench sit. On a tie, maxByOrNull keeps the first maximal entry in map insertion order.
        return if (mostFrequentActionId == 25) {
            PeepScene(this, this.creature, 1)
        } else {
            BenchSitBehavior(this, this.creature, this.animalState)
        }
    }

    /**
     * A winter day gives the winter fishing scene, any other season the fisherman; the variant
     * passes through unchanged.
     */
    private fun createDefaultAction(variant: Int): GrandpaActor {
        val seasonId = this.landscape.getLandscapeContext().getDay().getSeasonId()
        return if (seasonId == "winter") {
            WinterFishingScene(this, this.creature, variant)
        } else {
            Fisherman(this, this.creature, variant)
        }
    }

    /**
     * Reads night from getContext(), while the other checks in this class use
     * getLandscapeContext().
     */
    private fun isContextBusy(): Boolean {
        return this.landscape.getContext().lighting.isNight()
    }

    /**
     * False while an idle wait is running or when no sub-script exists; otherwise the result
     * depends on the current scene's state.
     */
    private fun isWaitingForEvent(): Boolean {
        if (this.isBlockedByAction()) {
            return false
        }

        val action = (this.subScript ?: return false) as GrandpaActor

        return when {
            // Door scenes in states 2003 to 2005, and any action in 1006 or 1007, count as waiting for
            // an event. The sub-script is cast to GrandpaActor without a check.
            action is PeepScene && action.state in listOf(2003, 2004, 2005) -> true
            action.state in  listOf(1006, 1007) -> true
            else -> false
        }
    }

    /**
     * Called from onActivate and from every weather change.
     */
    private fun refreshMood() {
        this.animalState.updateFromWeather()
    }

    // Weighted random pick of the next action for the current mood stage
    private fun pickNextAction(): GrandpaActor? {
        // The mood stage picks one of four tables of weight and index pairs, and the when in each
        // branch maps the picked index to a scene; any other stage throws.
        when (this.animalState.getMoodStage()) {
            0 -> {
                // Two equal weights, so door scene 0 and door scene 3 are equally likely.
                val steps = arrayOf(
                    Pair(1.0f, 0),
                    Pair(1.0f, 1)
                )

                val picker: WeightedPicker<Int> = WeightedPicker(steps)
                val choice = picker.pick()

                return when (choice) {
                    0 -> PeepScene(this, this.creature, 0)
                    1 -> PeepScene(this, this.creature, 3)
                    else -> throw Exception("Unknown action")
                }
            }

            1 -> {
                // At fade 0 the table sums to 32.5 with nap heaviest at 5.0; at fade 1 it sums to
                // 23 with walk heaviest at 4.0 and nap and play at 0. Sunset watching raises
                // walkAlt from 2.5 to 9.0, adding 6.5 to either sum.
                val fade = this.animalState.getFadeFactor()
                val walk    = 3.0f * fade + 1.0f   // 1.0 → 4.0
                val sing    = 1.0f * fade + 2.0f
                val runGame = 2.5f
                val stand   = 3.0f - 1.0f * fade
                val chase   = 4.0f - 3.0f * fade
                val nap     = 5.0f - 5.0f * fade
                val bow     = 2.5f
                val walkAlt = if (this.animalState.isSunsetWatching()) 9.0f else 2.5f
                val runFull = 3.0f - 1.0f * fade
                val play    = 0.5f - 0.5f * fade
                val dribble = 4.0f - 3.0f * fade
                val dodge   = 2.5f

                val steps = arrayOf(
                    Pair(walk,                       0),
                    Pair(sing,                       1),
                    Pair(runGame,                    2),
                    Pair(stand,                      3),
                    Pair(chase,                      4),
                    Pair(nap,                        5),
                    Pair(bow,                        6),
                    Pair(walkAlt,                    7),
                    Pair(runFull,                    8),
                    Pair(play,                       9),
                    Pair(dribble,                   10),
                    Pair(dodge,                      11),
                )
                val picker: WeightedPicker<Int> = WeightedPicker(steps)
                val choice = picker.pick()

                return when (choice) {
                    0 -> WellBehavior(this, this.creature)
                    1 -> MiniSceneBehavior(this, this.creature, this.animalState)
                    // May return null, which tryNextAction counts as a failed draw.
                    2 -> chooseMostFrequentAction()
                    3 -> createDefaultAction(0)
                    4 -> WorkoutCharacter(this, this.creature, 2, this.animalState)
                    5 -> SunbatheBehavior(this, this.creature, this.animalState)
                    6 -> BasketScene(this, this.creature, this.animalState)
                    7 -> BenchFullBehavior(this, this.creature, 0, this.animalState)
                    8 -> ArtistActor(this, this.creature)
                    9 -> SkiActor(this, this.creature, this.animalState)
                    10 -> Skater(this, this.creature, this.animalState)
                    11 -> SnowmanActor(this, this.creature, this.animalState, 0)
                    else -> throw Exception("Unknown action")
                }
            }

            2 -> {
                // Twenty entries at weight 1.0, except index 10 at 0.4 and index 11, which rises
                // to 9.0 while sunset watching. The sum is 19.4, or 27.4 with sunset, so the bench
                // scene goes from about 5 to about 33 percent.
                val steps = arrayOf(
                    Pair(1.0f, 0),
                    Pair(1.0f, 1),
                    Pair(1.0f, 2),
                    Pair(1.0f, 3),
                    Pair(1.0f, 4),
                    Pair(1.0f, 5),
                    Pair(1.0f, 6),
                    Pair(1.0f, 7),
                    Pair(1.0f, 8),
                    Pair(1.0f, 9),
                    Pair(0.4f, 10),
                    Pair(if (this.animalState.isSunsetWatching()) 9.0f else 1.0f, 11),
                    Pair(1.0f, 12),
                    Pair(1.0f, 13),
                    Pair(1.0f, 14),
                    Pair(1.0f, 15),
                    Pair(1.0f, 16),
                    Pair(1.0f, 17),
                    Pair(1.0f, 18),
                    Pair(1.0f, 19)
                )

                val picker: WeightedPicker<Int> = WeightedPicker(steps)
                val choice: Any = picker.pick()

                return when (choice) {
                    0 -> WorkoutCharacter(this, this.creature, 0, this.animalState)
                    1 -> WorkoutCharacter(this, this.creature, 1, this.animalState)
                    2 -> DuckSwimmingState(this, this.creature, false, this.animalState)
                    3 -> DuckSwimmingState(this, this.creature, true, this.animalState)
                    4 -> WellBehavior(this, this.creature)
                    5 -> WoodcutterCreature(this, this.creature, this.animalState)
                    6 -> MiniSceneBehavior(this, this.creature, this.animalState)
                    // Starts the dog scene at once and returns it, or returns null when no dog
                    // actor exists; the lambda sets its out state before it runs.
                    7 -> startTargetedAction(this.getDog(), 0) { it.setOutState(this.animalState.nextAnimationType()) }
                    8 -> SunbatheBehavior(this, this.creature, this.animalState)
                    9 -> DiggingActor(this, this.creature, this.animalState)
                    10 -> BasketScene(this, this.creature, this.animalState)
                    11 -> BenchFullBehavior(this, this.creature, 0, this.animalState)
                    12 -> ShamanScene(this, this.creature, this.animalState)
                    13 -> AppleTreeActor(this, this.creature, this.animalState)
                    14 -> MowerScene(this, this.creature, this.animalState)
                    15 -> ArtistActor(this, this.creature)
                    16 -> SledScene(this, this.creature, this.animalState)
                    17 -> SkiActor(this, this.creature, this.animalState)
                    18 -> Skater(this, this.creature, this.animalState)
                    19 -> SnowmanActor(this, this.creature, this.animalState, 0)
                    else -> throw Exception("Unknown action")
                }
            }

            3 -> {
                // Fourteen entries: index 8 weighs 0.6 and index 7 rises to 9.0 while sunset
                // watching, so the sums are 13.6 and 21.6.
                val steps = arrayOf(
                    Pair(1.0f, 0),
                    Pair(1.0f, 1),
                    Pair(1.0f, 2),
                    Pair(1.0f, 3),
                    Pair(1.0f, 4),
                    Pair(1.0f, 5),
                    Pair(1.0f, 6),
                    Pair(if (this.animalState.isSunsetWatching()) 9.0f else 1.0f, 7),
                    Pair(0.6f, 8),
                    Pair(1.0f, 9),
                    Pair(1.0f, 10),
                    Pair(1.0f, 11),
                    Pair(1.0f, 12),
                    Pair(1.0f, 13)
                )

                val picker: WeightedPicker<Int> = WeightedPicker(steps)
                val choice: Any = picker.pick()

                return when (choice) {
                    0 -> WorkoutCharacter(this, this.creature, 1, this.animalState)
                    1 -> DuckSwimmingState(this, this.creature, false, this.animalState)
                    2 -> DuckSwimmingState(this, this.creature, true, this.animalState)
                    3 -> WoodcutterCreature(this, this.creature, this.animalState)
                    4 -> startTargetedAction(this.getDog(), 0) { it.setOutState(this.animalState.nextAnimationType()) }
                    5 -> SunbatheBehavior(this, this.creature, this.animalState)
                    6 -> DiggingActor(this, this.creature, this.animalState)
                    7 -> BenchFullBehavior(this, this.creature, 0, this.animalState)
                    8 -> ShamanScene(this, this.creature, this.animalState)
                    9 -> AppleTreeActor(this, this.creature, this.animalState)
                    10 -> MowerScene(this, this.creature, this.animalState)
                    11 -> SledScene(this, this.creature, this.animalState)
                    12 -> SkiActor(this, this.creature, this.animalState)
                    13 -> Skater(this, this.creature, this.animalState)
                    else -> throw Exception("Unknown action")
                }
            }

            else -> {
                throw Exception("Unknown mood")
            }
        }
    }

    /**
     * When busy, starts a wait. When no idle wait is running and no scene waits on an event, plays
     * the door sequence. When an idle wait is running, replaces it with a door scene.
     */
    fun updateAction() {
        if (this.busy) {
            this.startIdleWait()
        } else {
            if (!this.isBlockedByAction()) {
                if (!this.isWaitingForEvent()) {
                    // The four calls on track 0 name open_full, idle_full, close_full and idle in
                    // that order; only the first passes false as its last argument.
                    this.life?.doorSpine?.setAnimation(0, "open_full", false, false);
                    this.life?.doorSpine?.setAnimation(0, "idle_full", false, true);
                    this.life?.doorSpine?.setAnimation(0, "close_full", false, true);
                    this.life?.doorSpine?.setAnimation(0, "idle", false, true);
                }
            } else {
                this.updateSeason();
                // Stage 0 chooses door scene 3 or 0 from a randomized mood above or below 0.5.
                // Other stages choose door scene 5 or 4 depending on whether the landscape context
                // is active.
                val b = if (this.animalState.getMoodStage() == 0) {
                    if (Clock.randomize(this.animalState.mood, 0.1f, 0.0f) > 0.5f) PeepScene(this, this.creature, 3) else PeepScene(this, this.creature, 0)
                } else if (this.landscape.getLandscapeContext().lighting.isNight()) {
                    // This branch follows the landscape's night flag: door scene 5 at night, 4
                    // otherwise.
                    PeepScene(this, this.creature, 5)
                } else {
                    PeepScene(this, this.creature, 4)
                }

                // Stage 0 passes a fixed 0.05 to reduceMood; other stages pass mood minus 0.1,
                // never below 0.05, so mood 0.8 passes 0.7 and mood 0.12 passes 0.05.
                if (this.animalState.getMoodStage() == 0) {
                    this.animalState.reduceMood(0.05f)
                } else {
                    this.animalState.reduceMood(max(0.05f, this.animalState.mood - 0.1f))
                }

                // The out state is set before the scene runs, so the scene already has it when it
                // starts.
                b.setOutState(this.animalState.nextAnimationType())
                // This replaces the running idle wait. Because it finishes into onIdleFinished, a
                // new wait follows the door scene.
                this.runSubScript(b, this.onIdleFinished)
            }
        }
    }

    /**
     * The start methods share one order: stopHorseAction ends any busy episode, updateSeason
     * refreshes the season id, and the scene then runs with onIdleFinished, so an idle wait
     * follows it. This one sets no out state.
     */
    fun startAppleTreeAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = AppleTreeActor(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startArtistAction(variant: Int = 0) {
        this.stopHorseAction()
        this.updateSeason()
        val b = ArtistActor(this, this.creature, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    /**
     * Only this path passes a location; the bench scene built in pickNextAction uses variant 0 and
     * no location.
     */
    fun startBenchAction(variant: Int, location: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = BenchFullBehavior(this, this.creature, variant, this.animalState, location)
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startDiggingAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = DiggingActor(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    /**
     * The dog argument is only tested for null; when it is null, nothing is stopped or started.
     * beforeRun sees the new scene before it runs, which is how pickNextAction sets its out state.
     */
    fun startTargetedAction(dog: ActorModel?, variant: Int, beforeRun: (GrandpaActor) -> Unit): GrandpaActor? {
        if (dog == null) {
            return null
        }
        this.stopHorseAction()
        this.updateSeason()
        val b = DogCreature(this, this.creature, this.animalState, true, variant)
        beforeRun(b)
        this.runSubScript(b, this.onIdleFinished)
        return b
    }

    fun startDefaultAction(variant: Int = 0) {
        this.stopHorseAction()
        this.updateSeason()
        val b = this.createDefaultAction(variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startSkatingAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = Skater(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    /**
     * super.onFinish runs first, and then the weather subscription is dropped.
     */
    override fun onFinish() {
        super.onFinish()
        this.landscape.getLandscapeContext().momentModel.location.weather.current.onChange.removeListener(this.weatherListener)
    }

    fun startMowingAction(variant: Int = 0) {
        this.stopHorseAction()
        this.updateSeason()
        val b = MowerScene(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    /**
     * Subscribes to weather and brings the mood up to date, then chooses a scene at once, or
     * starts with a wait in mode 4 or a debug build; super.onActivate comes last.
     */
    override fun onActivate() {
        this.landscape.getLandscapeContext().momentModel.location.weather.current.onChange.addListener(this.weatherListener)
        this.refreshMood()
        if (this.landscape.getLandscapeContext().mode != 4 && !DebugFlags.isDebug) {
            this.tryNextAction()
        } else {
            this.startIdleWait()
        }
        super.onActivate()
    }

    fun startMushroomAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = BasketScene(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    override fun onUpdate(l: Long) {
        super.onUpdate(l)
        // The tick is scaled by 0.001, so a tick of 16 decays the mood by 0.016.
        this.animalState.decayMood(l * 0.001f)
    }

    fun startSledAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = SledScene(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startShamanAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = ShamanScene(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startSkiAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = SkiActor(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    /**
     * beforeRun runs before the scene starts so the caller can configure it; the same scene is
     * then returned.
     */
    fun startSnowmanAction(variant: Int, beforeRun: (GrandpaActor) -> Unit): GrandpaActor {
        this.stopHorseAction()
        this.updateSeason()
        val look = SnowmanActor(this, this.creature, this.animalState, variant)
        beforeRun(look)
        this.runSubScript(look, this.onIdleFinished)
        return look
    }

    fun startSunbatheAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = SunbatheBehavior(this, this.creature, this.animalState, variant)
        this.runSubScript(b, this.onIdleFinished)
    }

    /**
     * duckMode is the same boolean that pickNextAction sets to false or true for its two swimming
     * entries.
     */
    fun startSwimAction(duckMode: Boolean, variant: Int = 0) {
        this.stopHorseAction()
        this.updateSeason()
        val b = DuckSwimmingState(this, this.creature, duckMode, this.animalState, variant)
        b.setOutState(this.animalState.nextAnimationType())
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startWanderAction() {
        this.stopHorseAction()
        this.updateSeason()
        val b = CreatureIdleBehavior(this, this.creature)
        b.setOutState(this.animalState.nextAnimationType())
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startWellAction(variant: Int = 0) {
        this.stopHorseAction()
        this.updateSeason()
        val b = WellBehavior(this, this.creature, variant)
        b.setOutState(this.animalState.nextAnimationType())
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startMiniSceneAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = MiniSceneBehavior(this, this.creature, this.animalState, variant)
        b.setOutState(this.animalState.nextAnimationType())
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startWoodcutterAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = WoodcutterCreature(this, this.creature, this.animalState, variant)
        b.setOutState(this.animalState.nextAnimationType())
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startWorkoutAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        // The first WorkoutCharacter argument comes from the fixed-seed randomizer here, while
        // startYogaAction and the stage 1 table fix it at 2.
        val b = WorkoutCharacter(this, this.creature, randomizer.nextInt(3), this.animalState, variant)
        b.setOutState(this.animalState.nextAnimationType())
        this.runSubScript(b, this.onIdleFinished)
    }

    fun startYogaAction(variant: Int) {
        this.stopHorseAction()
        this.updateSeason()
        val b = WorkoutCharacter(this, this.creature, 2, this.animalState, variant)
        b.setOutState(this.animalState.nextAnimationType())
        this.runSubScript(b, this.onIdleFinished)
    }

    /**
     * Once the script is cancelled or not running, this returns at once and the scene and wait
     * cycle stops.
     */
    fun tryNextAction() {
        if (this.isCancelled || !this.isRunning) {
            return
        }

        if (this.busy) {
            this.startIdleWait()
            return
        }

        // The season id is refreshed once for all the draws below.
        this.updateSeason()

        // Up to 100 random picks for an action whose conditions match
        var attempts = 100
        // The draws are independent, so a rejected scene can come up again; after 100 misses the
        // character falls back to an idle wait.
        while (attempts-- > 0) {
            val b = this.pickNextAction()

            if (b == null) {
                continue
            }

            // startTargetedAction has already run its scene before returning it, so the loop ends
            // here without the profile check.
            if (b.isRunning) {
                return
            }

            if (!this.isActionAllowed(b)) {
                continue
            }

            b.setOutState(this.animalState.nextAnimationType())
            this.runSubScript(b, this.onIdleFinished)
            return
        }

        this.startIdleWait()
    }

    /**
     * Does nothing once cancelled or stopped; the wait ends in onActionFinished, which calls
     * tryNextAction.
     */
    fun startIdleWait() {
        if (!this.isCancelled && this.isRunning) {
            val delay = if (this.landscape.getLandscapeContext().mode == 4) {
                this.rng.nextInt(seasonDelayRange)
            } else {
                this.rng.nextInt(defaultDelayRange)
            }
            this.runSubScript(WaitScript(delay), this.onActionFinished)
        }
    }

    /**
     * Only the flag changes here and nothing is cancelled; stopHorseAction later clears it and
     * also cancels the running scene.
     */
    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    private fun onWeatherChanged() {
        this.refreshMood()
    }

    /**
     * True only when not busy and the sub-script is a running WaitScript; updateAction then swaps
     * the wait for a door scene, and isWaitingForEvent returns false.
     */
    fun isBlockedByAction(): Boolean {
        val action = this.subScript

        return when {
            this.busy -> false
            action == null -> false
            action is WaitScript && action.isRunning -> true
            else -> false
        }
    }
}
