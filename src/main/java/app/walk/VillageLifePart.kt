/*
 * Runs a farm-village landscape layer: it loads five spine props in parallel, then, once attached,
 * builds the animal, cart, tractor and hero actors and starts their scripts. While attached it
 * follows landscape-context changes and sky changes, bending the tree and switching the seasonal
 * storm animation with wind speed. Ids sent to handleCommand start a scripted action on one of the
 * actors. Call order matters: createLoadTask fills the spine fields, doAfterAttach hands those
 * spines to the builder, and doDetach unhooks them again before dispose releases them.
 */
package app.walk

import yo.lib.mp.gl.landscape.core.getContext
import app.spine.ActorModel
import app.skel.GrandpaActorScript
import cat.CatScript
import bird.ChickenManager
import app.color.ColorTransform
import landscape.LandscapeContextDelta
import app.debug.DebugFlags
import app.debug.Log
import pasture.PastureBehavior as CowScript
import game.fetch.DogScriptBase
import text.FontManager
import app.dog.AnimalBehavior
import landscape.LandscapePart
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.task.ParallelTask
import text.TextFieldFactory
import text.TextStyle
import app.vehicles.TractorScheduler
import app.time.Clock

class VillageLifePart(path: String) : LandscapePart(path) {
    /**
     * Assigned only by createBall, which doAfterAttach calls only when the landscape controller
     * reports ready; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var ball: yo.lib.mp.gl.landscape.actor.LandscapeActor

    /**
     * Set through the builder's callback in doAfterAttach and cleared in doDetach; handleCommand
     * and skinListener do nothing while it is null.
     */
    var mainActor: ActorModel? = null

    private var dogActor: ActorModel? = null

    private var catActor: ActorModel? = null

    private var cartActor: ActorModel? = null

    private var cowActor: ActorModel? = null

    var extraActor: ActorModel? = null
        private set

    private var tractorActor: ActorModel? = null

    /**
     * The five spine fields are filled by the load callbacks in createLoadTask, attached in
     * doAfterAttach, removed from their holders in doDetach and disposed in dispose.
     */
    var doorSpine: rs.lib.mp.spine.SpineObject? = null

    private var wellSpine: rs.lib.mp.spine.SpineObject? = null

    private var stumpSpine: rs.lib.mp.spine.SpineObject? = null

    private var treeSpine: rs.lib.mp.spine.SpineObject? = null

    private var treeAddSpine: rs.lib.mp.spine.SpineObject? = null

    /**
     * Created in doAfterAttach before any actor is built; light changes and doDetach use it.
     */
    lateinit var chickenFlock: ChickenManager

    val builder = FarmSceneBuilder(this)

    /** The builder under the spellings its users read it by. */
    val actorLoader: FarmSceneBuilder
        /**
         * The explicit JvmName keeps this getter from clashing on the JVM with the
         * getActorLoader() function below, which has the same name and signature.
         */
        @JvmName("actorLoaderValue") get() = builder

    fun getActorLoader(): FarmSceneBuilder = builder

    val seasonTint: ColorTransform
        /**
         * Renamed for the same reason, since getSeasonTint() is declared as an ordinary function.
         */
        @JvmName("seasonTintValue") get() = getSeasonTint()
    /**
     * Name of the storm loop now playing on track 0 of the tree extra; an empty string means no
     * storm is running.
     */
    private var stormAnimation = ""
    private var skinIndex: Int = 0

    // Cycles the main actor through its skins, one per event
    private val skinListener = rs.lib.mp.event.EventListener<rs.lib.mp.pixi.PixiEvent> { e ->
        val mainActor = mainActor
        // Returning early leaves skinIndex unchanged, so the cycle carries on from the same skin
        // once a main actor exists.
        if (mainActor == null) return@EventListener
        // The cast throws if the body content is not a SpineObject.
        val spine = mainActor.getBody().getContent() as rs.lib.mp.spine.SpineObject
        // The post-increment makes the first event set "holiday" and the fifth set "normal", after
        // which the cycle starts over at "holiday".
        when (skinIndex++ % 5) {
            0 -> spine.skeleton.setSkin("holiday")
            1 -> spine.skeleton.setSkin("naked_flowers")
            2 -> spine.skeleton.setSkin("naked_gray")
            3 -> spine.skeleton.setSkin("naked_strip")
            4 -> spine.skeleton.setSkin("normal")
        }
        // Resets the bones and slots to the setup pose so that attachments left over from the
        // previous skin are not shown.
        spine.skeleton.setToSetupPose()
    }

    private fun createBall() {
        val g = rs.lib.mp.pixi.Graphics()
        g.setColor(0xffff00)
        g.setSize(20f)
        // The ball takes a yellow graphic of size 20 and a 15-point text label starting out empty,
        // and is placed at world origin with z 250.
        ball = yo.lib.mp.gl.landscape.actor.LandscapeActor(getView(), g)
        ball.name = "ball"
        ball.setZOrderUpdateEnabled(true)
        val d = TextStyle(FontManager.getDefaultFont(), 15)
        val b = TextFieldFactory.create(d)
        b.setText("")
        b.x = 10f
        // Lines the label up vertically with the graphic's pivot.
        b.pivotY = g.pivotY
        ball.addChild(b)
        getContentContainer().addChild(ball)
        ball.setWorldZ(250f)
        ball.setWorldX(0f)
        ball.setWorldY(0f)
    }

    private fun onLandscapeContextChange(event: rs.lib.mp.event.DeltaEvent?) {
        // Casts without a check, so a null event or a delta of another type throws here.
        val delta = (event as rs.lib.mp.event.DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            // Chickens are refreshed only on full or light changes.
            chickenFlock.updateChickens()
        }
        if (delta.all || delta.weather) {
            val sky = getModel().getWeather().sky
        }
        // Astro or full moment changes invalidate the model so that it is recomputed.
        if (delta.all || delta.momentModelDelta?.all == true || delta.momentModelDelta?.astro == true) {
            getModel().invalidate()
        }
    }

    private fun onSkyChange(event: rs.lib.mp.event.DeltaEvent?) {
        // Only the sign and size of the context's wind speed are used; the event argument is
        // ignored, which lets doAfterAttach call this with null.
        val direction = Math.signum(this.getLandscape().getContext().getWindSpeed())
        val progress = Math.abs(this.getLandscape().getContext().getWindSpeed())
        // Wind strength mapped to 0..1
        var s = (progress * progress)
        s *= 0.6125f
        s /= 137.8125f
        s = Math.min(Math.max(s, 0f), 1f)

        // With no tree spine, or nothing playing on track 1, the whole update is skipped,
        // including the storm part below.
        val treeState = treeSpine?.state ?: return
        val track = treeState.getCurrent(1) ?: return
        // Track 1 is mixed in with an alpha whose sign is opposite to the wind's, and its playback
        // speed runs from 0.5 at calm to 1.6 at full strength.
        track.setAlpha(-direction * s)
        track.setTimeScale(0.5f + s * 1.1f)

        val treeAddActor = this.getContentContainer().getChildByName("tree_add_spn") as? Actor2d ?: return
        val treeAddSpineState = treeAddSpine?.state ?: return
        // A positive wind gives direction 1; negative or zero wind gives 2.
        treeAddActor.setDirection(if (direction > 0) 1 else 2)
        var storm: rs.lib.mp.spine.SpineTrackEntry? = treeAddSpineState.getCurrent(0)
        // Winter picks snow animations, every other season picks leaf animations; at s 0.5, for
        // example, the choice is "winter_storm_snow2" or "autumn_storm_leaf2".
        val newStorm = if (getLandscape().getContext().momentModel.day.getSeasonId() == "winter") {
            when {
                s < 0.2f -> ""
                s < 0.333f -> "winter_storm_snow"
                s < 0.666f -> "winter_storm_snow2"
                else -> "winter_storm_snow3"
            }
        } else {
            when {
                s < 0.2f -> ""
                s < 0.333f -> "autumn_storm_leaf"
                s < 0.666f -> "autumn_storm_leaf2"
                else -> "autumn_storm_leaf3"
            }
        }
        // Below s 0.2 the storm loop is allowed to finish instead of being cut, and stormAnimation
        // is cleared, so a storm that returns at any level starts its animation again.
        if (newStorm == "") {
            storm?.setLoop(false)
            stormAnimation = ""
        } else if (stormAnimation != newStorm) {
            stormAnimation = newStorm
            // setAnimation is called only when the level changes, so a running loop keeps playing
            // across updates that stay within the same band.
            storm = treeAddSpineState.setAnimation(0, stormAnimation, true)
        }
        // Applied to whichever entry is current, the old one or the one just started; it is
        // skipped when track 0 is empty and no storm was started.
        storm?.setTimeScale(0.35f + 1.2f * Clock.normalize(s, 0.2f, 1f))
    }

    override fun dispose() {
        // Runs after doDetach has pulled the spines out of their holders, so disposeChildren there
        // does not reach them and they are released here.
        super.dispose()
        doorSpine?.dispose()
        wellSpine?.dispose()
        stumpSpine?.dispose()
        treeSpine?.dispose()
        treeAddSpine?.dispose()
    }

    override fun handleCommand(id: String?): Boolean {
        // Each recognised id returns true even when the actor or its script is missing, because
        // every call goes through safe calls; unknown ids fall through to false.
        if (id == null) return false

        // dog tests
        when (id) {
            "dog" -> {
                (dogActor?.script as? DogScriptBase)?.activate()
                return true
            }
            "dog_play" -> {
                val dogActor = this.dogActor ?: run {
                    // Without a dog there is nothing to target, yet the id still counts as
                    // handled.
                    return true
                }
                val script = mainActor?.script as? AnimalBehavior ?: run {
                    return true
                }
                // The hero's script is sent toward the dog with argument 1 and an empty completion
                // callback.
                script.startTargetedAction(dogActor, 1) {}
                return true
            }
        }

        // cart tests
        when (id) {
            "cart"
                ->
            {
                val script = cartActor?.script as? GrandpaActorScript
                // The step is picked at random per call: in winter 4 or 5, otherwise 2 or 3.
                val steps = if (getView().getLandscapeContext().getDay().getSeasonId() == "winter") listOf(4, 5) else listOf(2, 3)
                script?.runSeasonStep(steps.random(), true)
                return true
            }
            "horse"
                ->
            {
                val script = cartActor?.script as? GrandpaActorScript
                // The horse draws at random from steps 0, 1 and 6, using the same cart script.
                val steps = mutableListOf(0, 1, 6)
                script?.runSeasonStep(steps.random(), true)
                return true
            }
        }

        // tractor tests
        when (id) {
            "tractor" -> {
                (this.tractorActor?.script as? TractorScheduler)?.spawnCart()
                return true
            }
        }

        // cat tests
        when (id) {
            "cat"
                ->
            {
                (catActor?.script as? CatScript)?.activate()
                return true
            }
        }

        // cow tests
        when (id) {
            "cow"
                ->
            {
                (cowActor?.script as? CowScript)?.activate()
                return true
            }
        }

        // hero tests
        when (id) {
            "guitar"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startBenchAction(1, 1)
                return true
            }
            "balalayka"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startBenchAction(2, 1)
                return true
            }
            "book"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startBenchAction(3, 1)
                return true
            }
            "artist"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startArtistAction()
                return true
            }
            "yoga"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startYogaAction(1)
                return true
            }
            "sunbathe"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startSunbatheAction(1)
                return true
            }
            "swim"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startSwimAction(false)
                return true
            }
            "duck"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startSwimAction(true)
                return true
            }
            "thinking"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startMiniSceneAction(1)
                return true
            }
            "fish"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startDefaultAction()
                return true
            }
            "scythe"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startMowingAction()
                return true
            }
            "spade"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startDiggingAction(1)
                return true
            }
            "tamburin"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startShamanAction(1)
                return true
            }
            "snowman"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startSnowmanAction(3) { }
                return true
            }
            "tree"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startAppleTreeAction(1)
                return true
            }
            "sleigh"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startSledAction(1)
                return true
            }
            "bench"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startBenchAction(0, 1)
                return true
            }
            "skating"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startSkatingAction(1)
                return true
            }
            "axe"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startWoodcutterAction(1)
                return true
            }
            "workout"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startWorkoutAction(1)
                return true
            }
            "mushroom"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startMushroomAction(1)
                return true
            }
            "house"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startWanderAction()
                return true
            }
            "a"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startSnowmanAction(3) {}
                return true
            }
            "b"
                ->
            {
                (mainActor?.script) as? AnimalBehavior
                return true
            }
            "bucket"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startWellAction()
                return true
            }
            "ski"
                ->
            {
                ((mainActor?.script) as? AnimalBehavior)?.startSkiAction(1)
                return true
            }
        }

        return false
    }

    val villageLandscape: LandscapeController
        get() = getLandscape() as LandscapeController

    fun getSeasonTint(): ColorTransform {
        // Winter returns a transform whose third component is 0x80 / 0xff and fourth 0x23 / 0xff;
        // every other season returns zeros except the fourth, 0x46 / 0xff.
        if (getView().getLandscapeContext().getDay().getSeasonId() == "winter") {
            return ColorTransform(0f, 0f, 0x80.toFloat() / 0xff, 0x23.toFloat() / 0xff)
        }
        return ColorTransform(0f, 0f, 0f, 0x46.toFloat() / 0xff)
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        Log.debug("LifePart.doAfterAttach()")
        // The content container is prepared before any actor is added to it.
        ActorUtil.prepare(getContentContainer())
        val controller = getLandscape() as LandscapeController
        if (controller.getReady()) {
            createBall()
        }
        // Clearing the storm name makes the first onSkyChange after attaching restart the storm
        // loop instead of treating it as already playing.
        stormAnimation = ""
        // Both listeners are added as bound references to the same methods that doDetach passes to
        // remove.
        getLandscape().getContext().onChange.add(::onLandscapeContextChange)

        getLandscape().getStageModel().getSkyModel().onChange.add(::onSkyChange)

        chickenFlock = ChickenManager(getView())
        // The main actor arrives through a callback rather than a return value, and it receives
        // the skin-cycling listener.
        builder.buildMainActor(skinListener) { mainActor = it }

        dogActor = builder.buildDog()
        dogActor?.let {
            val dogScript = DogScriptBase(it)
            it.runScript(dogScript)
        }
        cartActor = builder.buildCart()
        cartActor?.let {
            it.runScript(GrandpaActorScript(it))
        }
        cowActor = builder.buildCow()
        cowActor?.let {
            it.runScript(CowScript(it))
        }
        extraActor = builder.buildExtraActor()
        if (DebugFlags.isDebug) {
            // The cat is built and scripted only in debug builds, so in other builds the "cat"
            // command has no actor to act on.
            catActor = builder.buildCat()
            catActor?.let {
                it.runScript(CatScript(it))
            }
        }
        tractorActor = builder.buildTractor()
        tractorActor?.let {
            val script = TractorScheduler(it)
            it.runScript(script)
        }
        chickenFlock.refresh()
        // These use the spines filled by createLoadTask, so loading has to finish before the part
        // is attached.
        builder.attachDoor(doorSpine)
        builder.attachWell(wellSpine)
        builder.attachStump(stumpSpine)
        builder.attachTree(treeSpine)
        builder.attachTreeAdd(treeAddSpine)
        // Applies the current wind to the tree and storm at once, without waiting for the first
        // sky change.
        onSkyChange(null)
    }

    override fun createLoadTask(): rs.lib.mp.task.Task {
        // Each loader stores its spine through a callback, and the five run together inside one
        // ParallelTask.
        val builderTask = builder.loadDoor { doorSpine = it }
        val wellTask = builder.loadWell { wellSpine = it }
        val stumpTask = builder.loadStump { stumpSpine = it }
        val treeTask = builder.loadTree { treeSpine = it }
        val treeAddTask = builder.loadTreeAdd { treeAddSpine = it }

        val parallelTask = ParallelTask()
        parallelTask.add(builderTask)
        parallelTask.add(wellTask)
        parallelTask.add(stumpTask)
        parallelTask.add(treeTask)
        parallelTask.add(treeAddTask)
        // The task is started here, before it is returned to the caller.
        parallelTask.start()
        return parallelTask
    }

    override fun doDetach() {
        // Each removal needs the named holder to exist as an Actor2d and its spine to be loaded; a
        // null spine throws IllegalStateException and a missing holder fails the cast.
        Log.debug("LifePart.doDetach()")
        (this.getContentContainer().getChildByName("door") as Actor2d).removeChild(doorSpine ?: throw IllegalStateException("Required value was null."))
        (this.getContentContainer().getChildByName("well_spn") as Actor2d).removeChild(wellSpine ?: throw IllegalStateException("Required value was null."))
        (this.getContentContainer().getChildByName("stump_spn") as Actor2d).removeChild(stumpSpine ?: throw IllegalStateException("Required value was null."))
        (this.getContentContainer().getChildByName("tree_spn") as Actor2d).removeChild(treeSpine ?: throw IllegalStateException("Required value was null."))
        (this.getContentContainer().getChildByName("tree_add_spn") as Actor2d).removeChild(treeAddSpine ?: throw IllegalStateException("Required value was null."))

        // Chickens are stopped before the actors are cleared and the container's children
        // disposed.
        chickenFlock.stop()
        mainActor = null
        dogActor = null
        catActor = null
        cartActor = null
        cowActor = null
        extraActor = null
        tractorActor = null

        getContentContainer().disposeChildren()
        // Unhooking the listeners keeps later context or sky changes from reaching a detached
        // part.
        getLandscape().getContext().onChange.remove(::onLandscapeContextChange)
        getLandscape().getStageModel().getSkyModel().onChange.remove(::onSkyChange)
    }
}
