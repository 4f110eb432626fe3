/*
 * Builds the Spine-animated actors of a farm sub-scene and places them in the host's container.
 * Assets come from one zip through SpineLoadTask. Some methods finish the setup themselves on the
 * landscape's thread controller. Others return an unstarted task whose callback gets the
 * SpineObject, for a matching add method to place. Each actor is an ActorModel made from an
 * ActorBuilder, then named, scaled, positioned and added to the host container. That container is
 * read again at each use and is null once the host is disposed, so late additions are skipped.
 * Many actors get the host's season tint on a shadow or circle attachment.
 */
package app.walk

import app.spine.ActorModel
import bird.Bird
import app.spine.ActorBuilder
import app.dog.AnimalBehavior
import landscape.SpineStateHost
import app.debug.DebugFlags
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer as Container
import rs.lib.mp.pixi.Graphics
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import app.color.ColorTransform
import palette.Palette

/**
 * Builder for the sub-scene of [VillageLifePart].
 */
class FarmSceneBuilder(private val life: VillageLifePart) {
    /**
     * These getters go through the host on every access, so they always reflect its current
     * landscape, not a value captured at construction.
     */
    private val landscape: LandscapeController get() = life.villageLandscape
    private val renderer: MpPixiRenderer get() = landscape.renderer
    private val stage: SpineStateHost get() = landscape.stage
    /**
     * Every skeleton this class loads comes from this one archive under the landscape's asset URL,
     * with "grandpa" as the task's asset name.
     */
    private val assetUrl: String get() = landscape.assetUrl + "/grandpa.zip"
    /**
     * Null once the host is disposed; every container?.addChild below then silently drops the
     * actor.
     */
    private val container: Container? get() = if (life.isDisposed) null else life.container()

    /**
     * Loads stick.skel and adds it to the caller's container instead of the host container, so the
     * disposal check does not apply. A cancelled or failed load, or a null result object, adds
     * nothing and reports nothing.
     */
    fun addStick(stickContainer: Container) {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa", arrayOf("stick.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                val isPlaying = true
                val defaultMix = 0f
                val trackIndex = 0
                val spine = task.obj
                if (spine != null) {
                    // The actor setup is deferred to the landscape's thread controller instead of
                    // running inside the task's finish callback.
                    landscape.threadController.post {
                        spine.setPlaying(isPlaying)
                        spine.defaultMix = defaultMix
                        spine.setAnimation(trackIndex, "animation", true, false)

                        val builder = ActorBuilder(landscape, spine)
                        builder.startAnimation = "animation"

                        val actor = ActorModel(stage, builder)
                        actor.name = "stick"
                        actor.zOrderUpdateEnabled = true
                        // The stick is added hidden; this method never makes it visible.
                        actor.visible = false
                        actor.setScale(0.7109375f)
                        actor.worldX = 0f
                        actor.worldZ = 400f
                        actor.load()
                        stickContainer.addChild(actor)
                    }
                }
            }
        }
        task.start()
    }

    /**
     * Same load-then-post pattern as addStick, but the actor, named "splash", goes into the host
     * container read at the time the posted block runs.
     */
    private fun loadWaterPluh(assetUrl: String) {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa", arrayOf("water_pluh.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                val isPlaying = true
                val defaultMix = 0f
                val spine = task.obj
                if (spine != null) {
                    landscape.threadController.post {
                        spine.setPlaying(isPlaying)
                        spine.defaultMix = defaultMix

                        val builder = ActorBuilder(landscape, spine)
                        builder.startAnimation = "animation"

                        val actor = ActorModel(stage, builder)
                        actor.name = "splash"
                        actor.zOrderUpdateEnabled = true
                        actor.setScale(0.7109375f)
                        actor.load()
                        // If the host was disposed between the load and the posted block, the
                        // actor is built and loaded but never attached.
                        container?.addChild(actor)
                    }
                }
            }
        }
        task.start()
    }

    private fun loadWaterSplash(assetUrl: String) {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa", arrayOf("water_splash.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                val isPlaying = true
                val defaultMix = 0f
                val spine = task.obj
                if (spine != null) {
                    landscape.threadController.post {
                        spine.setPlaying(isPlaying)
                        spine.defaultMix = defaultMix

                        val builder = ActorBuilder(landscape, spine)
                        builder.startAnimation = "animation"

                        val actor = ActorModel(stage, builder)
                        actor.name = "splash_loop"
                        actor.zOrderUpdateEnabled = true
                        // Same setup as the "splash" actor apart from the name and a smaller
                        // scale.
                        actor.setScale(0.21328126f)
                        actor.load()
                        container?.addChild(actor)
                    }
                }
            }
        }
        task.start()
    }

    /**
     * Starts two independent loads; they may finish in either order, and one can fail without
     * affecting the other.
     */
    fun loadWaterEffects() {
        loadWaterPluh(assetUrl)
        loadWaterSplash(assetUrl)
    }

    /**
     * The returned task is not started, so the caller must start it. onLoaded runs only on an
     * uncancelled success and can still receive null if the task produced no object.
     */
    fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * Same contract as loadWoodLog: unstarted task, callback only on success, possibly with null.
     */
    fun loadDoor(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa", arrayOf("door.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa", arrayOf("tree.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa", arrayOf("tree_add.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * The result is meant for addWell, which places it at scene-state id 33.
     */
    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * Tints the "shadow" attachment with the host's season tint; does nothing if the actor's
     * display object is not a SpineObject.
     */
    fun applyShadow(actor: ActorModel) {
        val spine = actor.part.displayObject as? SpineObject
        spine?.setAttachmentColor("shadow", life.seasonTint)
    }

    /**
     * Same as applyShadow but tints both cart shadow attachments.
     */
    fun applyCartShadow(actor: ActorModel) {
        val spine = actor.part.displayObject as? SpineObject
        spine?.setAttachmentColor("shadow_cart", life.seasonTint)
        spine?.setAttachmentColor("shadow_cart2", life.seasonTint)
    }

    /**
     * Null input is ignored, which fits the loaders' callbacks, since they can pass null.
     */
    fun addDoor(spine: SpineObject?) {
        if (spine == null) return

        spine.defaultMix = 0f

        val builder = ActorBuilder(landscape, spine)
        builder.startAnimation = "idle"

        val actor = ActorModel(stage, builder)
        actor.name = "door"
        actor.zOrderUpdateEnabled = true
        actor.setScale(0.95265627f)
        actor.worldX = -3f
        actor.worldY = -15f
        actor.worldZ = 456f
        actor.load()
        // A tap on the door asks the main actor's AnimalBehavior to update its action. Nothing
        // happens if there is no main actor or its script is another type.
        actor.onMotion.add { e ->
            e as RsMotionEvent
            if (e.isTap()) {
                (life.mainActor?.script as? AnimalBehavior)?.updateAction()
            }
        }

        container?.addChild(actor)
    }

    fun addStump(spine: SpineObject?) {
        if (spine == null) return

        // The skin name is the current season id, applied before the actor is built so it loads
        // with that skin.
        val skinId = landscape.context.settings.day.seasonId
        spine.skeleton.setSkin(skinId)
        spine.state.setAnimation(0, "animation", true)

        val builder = ActorBuilder(landscape, spine)
        builder.startAnimation = "animation"

        // Throws IllegalStateException if the landscape has no scene state. The point's first
        // component becomes worldX and its second, plus 2, becomes worldZ; a point of (120, 300)
        // gives worldX 120, worldZ 302.
        val state = checkNotNull(landscape.sceneState)
        val coord = state.findById(35).toPoint()

        val actor = ActorModel(stage, builder)
        actor.name = "stump_spn"
        actor.zOrderUpdateEnabled = true
        actor.setScale(0.7109375f)
        actor.worldX = coord.toFloatArray()[0]
        actor.worldY = 0f
        actor.worldZ = coord.toFloatArray()[1] + 2
        actor.load()

        container?.addChild(actor)
    }

    /**
     * Places the tree at scene-state id 8, then configures the spine after the actor is already in
     * the container.
     */
    fun addTreeSpawn(spine: SpineObject?) {
        if (spine == null) return

        val builder = ActorBuilder(landscape, spine)
        builder.startAnimation = "idle"

        val state = checkNotNull(landscape.sceneState)
        val coord = state.findById(8).toPoint()

        val actor = ActorModel(stage, builder)
        actor.name = "tree_spn"
        actor.zOrderUpdateEnabled = true
        actor.setScale(0.7109375f)
        actor.worldX = coord.toFloatArray()[0]
        actor.worldY = 0f
        actor.worldZ = coord.toFloatArray()[1] + 2
        actor.load()

        container?.addChild(actor)

        val skinId = landscape.context.settings.day.seasonId
        // A 0.25 default mix makes later animation changes on these tracks crossfade instead of
        // snapping.
        spine.defaultMix = 0.25f
        spine.setPlaying(true)
        spine.skeleton.setSkin(skinId)
        spine.setAttachmentColor("circle", life.seasonTint)
        // Track 0 plays "idle"; track 1 plays "idle_storm" at alpha 0, so it runs without visible
        // effect until its alpha is raised.
        spine.state.setAnimation(0, "idle", true)
        spine.state.setAnimation(1, "idle_storm", true).setAlpha(0f)
    }

    /**
     * Uses the same scene-state point as addTreeSpawn but a Z offset of 1 instead of 2, so the two
     * actors differ in depth by one unit.
     */
    fun addTreeAddSpawn(spine: SpineObject?) {
        if (spine == null) return

        val builder = ActorBuilder(landscape, spine)
        builder.startAnimation = "storm_leaf"

        val state = checkNotNull(landscape.sceneState)
        val coord = state.findById(8).toPoint()

        val actor = ActorModel(stage, builder)
        actor.name = "tree_add_spn"
        actor.zOrderUpdateEnabled = true
        actor.setScale(0.7109375f)
        actor.worldX = coord.toFloatArray()[0]
        actor.worldY = 0f
        actor.worldZ = coord.toFloatArray()[1] + 1
        actor.load()

        container?.addChild(actor)

        val skinId = landscape.context.settings.day.seasonId
        // Shown only for the "autumn" and "winter" season ids; "summer", for example, gives
        // visible = false.
        actor.visible = skinId in listOf("autumn", "winter")

        spine.defaultMix = 0f
        spine.setPlaying(true)
    }

    /**
     * Placed at scene-state id 33 with the same Z offset of 2 as the stump.
     */
    fun addWell(spine: SpineObject?) {
        if (spine == null) return

        val builder = ActorBuilder(landscape, spine)
        builder.startAnimation = "animation"
        // The slot transform is set on the loaded spine before the actor is built around it.
        spine.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))

        val state = checkNotNull(landscape.sceneState)
        val coord = state.findById(33).toPoint()

        val actor = ActorModel(stage, builder)
        actor.name = "well_spn"
        actor.zOrderUpdateEnabled = true
        actor.setScale(0.7109375f)
        actor.worldX = coord.toFloatArray()[0]
        actor.worldY = 0f
        actor.worldZ = coord.toFloatArray()[1] + 2
        actor.load()

        container?.addChild(actor)
    }

    /**
     * Unlike the add methods, the create methods start from an empty SpineObject and let the
     * builder name the atlas, skin and skeleton. They never call load(), so loading is left to the
     * caller. The cat is placed at a fixed spot, the same one as the dog.
     */
    fun createCat(): ActorModel {
        val builder = ActorBuilder(landscape, SpineObject(renderer))
        builder.setAtlas("cat")
        builder.setSkin("cat")

        val skels = arrayOf("cat.skel")
        builder.setSkeletons(skels)
        builder.startAnimation = "walk/default"

        val actor = ActorModel(stage, builder)
        actor.name = "cat"
        actor.setScale(0.284375f)
        actor.worldX = -54f
        actor.worldY = 0f
        actor.worldZ = 326f

        container?.addChild(actor)
        return actor
    }

    /**
     * The skeleton file is the argument plus ".skel": "hen" loads "hen.skel". The actor ignores
     * input, and its tint waits for onReady because the spine has no attachments until then.
     */
    fun createChicken(skel: String): ActorModel {
        val builder = ActorBuilder(landscape, SpineObject(landscape.renderer))
        builder.setAtlas("chicken")
        builder.setSkin("chicken")
        builder.setSkeletons(arrayOf("$skel.skel"))
        builder.startAnimation = "walk"

        val actor = ActorModel(stage, builder)
        actor.name = "chicken"
        actor.setScale(0.1f)
        actor.interactive = false

        actor.onReady().add { other ->
            val spine = other?.part?.displayObject as? SpineObject
            spine?.setAttachmentColor("circle", life.seasonTint)
        }
        // The Bird script is attached before the actor is added to the container.
        actor.runScript(Bird(actor))

        container?.addChild(actor)
        return actor
    }

    /**
     * No world position is set here, so whoever uses the cow must place it.
     */
    fun createCow(): ActorModel {
        val builder = ActorBuilder(landscape, SpineObject(renderer))
        builder.setAtlas("cow")
        builder.setSkin("cow")

        val skels = arrayOf("cow.skel")
        builder.setSkeletons(skels)
        builder.startAnimation = "walk/default"

        val actor = ActorModel(stage, builder)
        actor.name = "cow"
        actor.setScale(0.0853125f)

        actor.onReady().add { other ->
            val spine = other?.part?.displayObject as? SpineObject
            spine?.setAttachmentColor("shadow", life.seasonTint)
        }

        container?.addChild(actor)
        return actor
    }

    fun createDog(): ActorModel {
        val builder = ActorBuilder(landscape, SpineObject(renderer))
        builder.setAtlas("dog")
        builder.setSkin("dog")
        builder.setSkeletons(arrayOf("dog.skel"))
        builder.startAnimation = "walk/default"

        val actor = ActorModel(stage, builder)
        actor.name = "dog"
        actor.setScale(0.0853125f)
        actor.worldX = -54f
        actor.worldY = 0f
        actor.worldZ = 326f

        actor.onReady().add { other ->
            val spine = other?.part?.displayObject as? SpineObject
            // Unlike the other animals, the dog's shadow is tinted through a slot color transform
            // built from the tint, on a slot named "Shadow".
            spine?.setSlotColorTransform("Shadow", ColorTransform.fromColor(life.seasonTint))
        }

        container?.addChild(actor)
        return actor
    }

    fun createHorse(): ActorModel {
        val builder = ActorBuilder(landscape, SpineObject(renderer))
        builder.setAtlas("horse")
        builder.setSkin("horse")
        builder.setSkeletons(arrayOf("horse.skel"))
        builder.startAnimation = "walk/default"

        val actor = ActorModel(stage, builder)
        actor.name = "horse"
        actor.setScale(0.0853125f)

        actor.onReady().add { other ->
            val spine = other?.part?.displayObject as? SpineObject
            spine?.setAttachmentColor("shadow_horse", life.seasonTint)
        }

        container?.addChild(actor)
        return actor
    }

    /**
     * The pig starts hidden and unpositioned, with no tint listener.
     */
    fun createPig(): ActorModel {
        val builder = ActorBuilder(landscape, SpineObject(renderer))
        builder.setAtlas("pig")
        builder.setSkin("pig")
        builder.setSkeletons(arrayOf("pig.skel"))
        builder.startAnimation = "walk_1"

        val actor = ActorModel(stage, builder)
        actor.name = "pig"
        actor.setScale(0.7109375f)
        actor.visible = false

        container?.addChild(actor)
        return actor
    }

    /**
     * The tractor's tint is applied on onReady to its "shadow_tractor" attachment.
     */
    fun createTractor(): ActorModel {
        val builder = ActorBuilder(landscape, SpineObject(renderer))
        builder.setAtlas("tractor")
        builder.setSkin("tractor")
        builder.setSkeletons(arrayOf("tractor.skel"))
        builder.startAnimation = "default"

        val actor = ActorModel(stage, builder)
        actor.name = "tractor"
        actor.setScale(0.15640625f)

        actor.onReady().add { other ->
            val spine = other?.part?.displayObject as? SpineObject
            spine?.setAttachmentColor("shadow_tractor", life.seasonTint)
        }

        container?.addChild(actor)
        return actor
    }

    /**
     * Loads both skeletons through one task and builds the main actor in a posted block. If the
     * host is disposed or a main actor already exists by then, the loaded spine is dropped and
     * onLoaded is never called.
     */
    fun loadGrandpaAndFisherman(onTap: EventListener<*>, onLoaded: (ActorModel) -> Unit) {
        val task = SpineLoadTask(landscape.renderer, assetUrl, "grandpa",
                arrayOf("grandpa.skel", "fisherman.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                val isPlaying = true
                val defaultMix = 0.1f
                val spine = task.obj
                if (spine != null) {
                    landscape.threadController.post {
                        // Reads the container once, so the disposal check and the later addChild
                        // use the same value.
                        val container = this.container ?: return@post

                        // Skip when a main actor is already present
                        if (life.mainActor != null) return@post

                        spine.setPlaying(isPlaying)
                        spine.defaultMix = defaultMix

                        // The "holiday" skin is fixed here, not taken from the season id as for
                        // the stump and trees.
                        spine.skeleton.setSkin("holiday")
                        spine.setSlotColorTransform("hat", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))
                        spine.setSlotColorTransform("hat_1", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))
                        spine.setSlotColorTransform("wite", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))
                        spine.setAttachmentColor("fx_0003_glare_1", life.seasonTint)

                        val builder = ActorBuilder(landscape, spine)
                        builder.startAnimation = "walk/walk"

                        val actor = ActorModel(stage, builder)
                        actor.name = "grandpa"
                        actor.zOrderUpdateEnabled = true
                        actor.setScale(0.7109375f)
                        actor.load()
                        // The tap listener and the AnimalBehavior script are attached before the
                        // actor is added and before onLoaded receives it.
                        actor.onTap.addListener(onTap)
                        actor.runScript(AnimalBehavior(actor))

                        container.addChild(actor)

                        onLoaded(actor)

                        // The debug bars are added after onLoaded returns. bar1 is 100 by 5,
                        // black, centred with x = -50, and sits 1.3 hit-rect heights above the
                        // origin: a height of 200 gives y = -260, and no hit rect gives y = 0.
                        if (DebugFlags.enabled) {
                            val bar1 = Graphics()
                            bar1.setWidth(100f)
                            bar1.setHeight(5f)
                            bar1.setX(-50f)
                            bar1.setY((actor.hitRect?.height ?: 0f) * -1.3f)
                            bar1.setColor(Palette.rgbToColor(0f, 0f, 0f))
                            actor.addChild(bar1)

                            // The white bar named "mood_indicator" is a child of bar1, the same
                            // size and at bar1's origin, so it starts fully covering the black
                            // bar.
                            val bar2 = Graphics()
                            bar2.name = "mood_indicator"
                            bar2.setWidth(bar1.getWidth())
                            bar2.setHeight(bar1.getHeight())
                            bar2.setX(0f)
                            bar2.setY(0f)
                            bar2.setColor(0xFFFFFF)
                            bar1.addChild(bar2)
                        }
                    }
                }
            }
        }
        task.start()
    }

    // The names VillageLifePart builds and places its actors by.
    fun buildMainActor(onTap: EventListener<*>, onLoaded: (ActorModel) -> Unit) = loadGrandpaAndFisherman(onTap, onLoaded)
    fun buildDog() = createDog()
    /**
     * The cart is built as the horse actor and the extra actor as the pig. loadStump returns
     * loadWoodLog's unstarted task.
     */
    fun buildCart() = createHorse()
    fun buildCow() = createCow()
    fun buildExtraActor() = createPig()
    fun buildCat() = createCat()
    fun buildTractor() = createTractor()
    fun attachDoor(spine: SpineObject?) = addDoor(spine)
    fun attachWell(spine: SpineObject?) = addWell(spine)
    fun attachStump(spine: SpineObject?) = addStump(spine)
    fun attachTree(spine: SpineObject?) = addTreeSpawn(spine)
    fun attachTreeAdd(spine: SpineObject?) = addTreeAddSpawn(spine)
    fun loadStump(onLoaded: (SpineObject?) -> Unit) = loadWoodLog(onLoaded)

    /**
     * Returns the VillageLifePart given to the constructor.
     */
    fun getHost(): VillageLifePart {
        return life
    }

    companion object
}
