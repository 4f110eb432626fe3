package yo.lib.mp.gl.landscape.core

import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import landscape.LandscapePart
import landscape.SpineStateHost
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.UiLayer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadDispatcher
import sound.SoundManager
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * The controller of a landscape on screen. init() runs doInit (which builds the scene under a
 * state host) and configures the camera; load() runs the parts' load tasks and loadUiTask, then
 * attaches the scene into the container. Play, resize, info changes and dispose reach the
 * subclass through doPlayChange, onLandscapeResize, onInfoChanged and doDispose.
 */
abstract class ScreenController {
    lateinit var context: LandscapeContext
        private set
    lateinit var renderer: MpPixiRenderer
        private set
    /** What the landscape draws into; the screen places it. */
    val container = DisplayObjectContainer().apply { name = "landscapeContainer" }
    var isPlay = false
        private set
    var isInitialized = false
        private set
    var isLoaded = false
        private set
    var isDisposed = false
        private set
    private var stateHost: SpineStateHost? = null
    private var uiLayer: UiLayer? = null
    private var assetsDir = ""
    private val contextListener = EventListener<Any?> { onContextChange(it as LandscapeContextDelta) }

    val threadController: ThreadDispatcher
        get() = renderer.threadController

    /** The landscape's view: its container, scale, fit and transform. */
    val root: SpineStateHost
        get() = getStateHost()
    val spineHost: SpineStateHost
        get() = getStateHost()
    val infos: LandscapeViewInfo
        get() = context.info
    val layers = LandscapeLayers()

    /** The scene's elements that the landscape reports. */
    open val elements: List<*>
        get() = emptyList<Any>()

    fun init(renderer: MpPixiRenderer, context: LandscapeContext, assetsDir: String) {
        this.renderer = renderer
        this.context = context
        // Set before doInit, so anything doInit builds can reach the renderer through the context.
        context.renderer = renderer
        this.assetsDir = assetsDir
        doInit()
        // getStateHost throws below unless doInit has called setStateHost.
        isInitialized = true
        configureCamera()
        // Context changes are heard only after init; doDispose removes the listener.
        context.onChange.add(contextListener)
    }

    /** The parts' load tasks, then the UI; when they end the scene is attached. */
    fun load(): Task {
        val group = CompositeTask()
        val tasks = mutableListOf<Task>()
        getStateHost().content.collectLoadTasks(tasks)
        // Every part's task runs in parallel within the one group.
        tasks.forEach { group.add(LoadTask(it), true, "parallel") }
        loadUiTask(group)
        // A landscape disposed while loading is never attached.
        group.setOnFinishCallbackFun { if (!isDisposed) attach() }
        group.start()
        return group
    }

    private fun attach() {
        val host = getStateHost()
        // Index 0 keeps the scene below the UI layer that setUiLayer adds.
        container.addChildAt(host.container, 0)
        host.content.attach(host, host.container)
        isLoaded = true
        // The first full update once attached, so the subclass sees everything as changed.
        onInfoChanged(LandscapeInfoDelta(all = true))
    }

    protected abstract fun doInit()

    open fun configureCamera() {
    }

    open fun loadUiTask(parent: CompositeTask) {
    }

    fun setPlay(value: Boolean) {
        // A repeated value is ignored; before init the value is only stored and doPlayChange is
        // not called.
        if (isPlay == value) return
        isPlay = value
        if (isInitialized) doPlayChange(value)
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    /** The renderer's size changed. */
    fun resize() {
        // Before init there is no camera or scene to lay out.
        if (isInitialized) onLandscapeResize()
    }

    /** The camera follows the new size and the scene is laid out again. */
    protected open fun onLandscapeResize() {
        configureCamera()
        getStateHost().content.layout()
    }

    /** The scene hears each change; the subclass hears it after. */
    open fun onInfoChanged(delta: LandscapeInfoDelta) {
    }

    private fun onContextChange(delta: LandscapeContextDelta) {
        // The context's weather flag becomes the wind flag.
        val infoDelta = LandscapeInfoDelta(all = delta.all, light = delta.light, wind = delta.weather)
        // Before attach the scene gets no deltas; attach sends a full one instead.
        if (isLoaded) getStateHost().content.infoChanged(infoDelta)
        // Only full or weather changes reach the sky model; changes to light alone do not.
        if (delta.all || delta.weather) stageModel.getSkyModel().onChange.dispatch(delta)
        onInfoChanged(infoDelta)
    }

    /** The landscape's sound effects; none by default. */
    open fun getSoundManager(): SoundManager? = null

    fun getLandscapeInfo(): LandscapeInfo? = context.info.landscapeInfo

    fun getAssetsDir(): String = assetsDir
    val directoryPath: String
        get() = assetsDir
    val assetUrl: String
        get() = assetsDir
    val lightModel: LandscapeContext.Lighting
        get() = context.lighting
    val light: LandscapeContext.Lighting
        get() = context.lighting
    val seasonModel
        get() = context.day
    val stage: SpineStateHost
        get() = getStateHost()
    /**
     * Made with the controller, so onContextChange always has a sky model to dispatch to.
     */
    private val stageModel = StageModel()

    /** The stage's models: the sky's changes (wind and weather) as DeltaEvents. */
    fun getStageModel(): StageModel = stageModel

    /**
     * Throws until doInit has called setStateHost.
     */
    fun getStateHost(): SpineStateHost = checkNotNull(stateHost) { "$this has no state host before doInit" }

    protected fun setStateHost(host: SpineStateHost) {
        stateHost = host
    }

    fun getUiLayer(): UiLayer? = uiLayer

    /** The UI layer is drawn over the scene. */
    protected fun setUiLayer(layer: UiLayer) {
        uiLayer = layer
        // Added last, so it draws over the scene inserted at index 0.
        container.addChild(layer)
    }

    /** Only an initialised landscape has a scene to dispose. */
    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        // Marked disposed even when never initialised; doDispose then does not run, since there is
        // no listener or scene.
        if (isInitialized) doDispose()
    }

    protected open fun doDispose() {
        // Removed first, so no context change reaches a disposed scene.
        context.onChange.remove(contextListener)
        getStateHost().content.dispose()
        container.parent?.removeChild(container)
    }
}

/** The landscape context under its getter spelling. */
fun ScreenController.getContext(): LandscapeContext = context
