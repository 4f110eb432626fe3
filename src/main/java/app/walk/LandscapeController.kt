/*
 * Builds and runs a winter village landscape scene. doInit sets up a SpineStateHost, puts a
 * SeasonGroup under its content and stacks the sky, firs, village, balloon, bird, season effect,
 * ground, road and object layers inside it; VillageLifePart holds its own nested layers. The
 * burdock foreground layer goes straight onto the state host's content instead. The wind model and
 * sound controller are also created in doInit, kept in step with play state by doPlayChange and
 * disposed in doDispose. Because those fields are lateinit, doInit must run before either of the
 * other two. Resizes and landscape info changes both go through SceneHelper.update.
 */
package app.walk

import balloon.BalloonsLayer
import camera.CameraSettings
import rs.lib.mp.pixi.Point
import garland.GarlandLayer
import layers.BirdsLayer
import layers.ForegroundLayer
import layers.GroundLayer
import layers.SeasonGroup
import layers.StaticLayer
import objects.ObjectLayer
import props.PropLayer
import rs.lib.mp.pixi.UiLayer
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.CompositeTask as TaskGroup
import season.SeasonModel
import sound.SoundController
import yo.lib.mp.gl.landscape.core.ScreenController
import landscape.SpineStateHost
import app.path.PathTrack
import tree.TreeLayer
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class LandscapeController : ScreenController() {
    private lateinit var foreground: ForegroundLayer
    private lateinit var balloons: BalloonsLayer
    private lateinit var soundController: SoundController
    /**
     * Set only in doInit. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var windModel: WindModel
    /**
     * Public and lateinit. It holds the fence, prop, garland, tree, rock and pond layers added in
     * doInit.
     */
    lateinit var life: VillageLifePart
    private var ready = false
    /**
     * Gets this controller. Every resize and every info change is handled by calling its update.
     */
    private val sceneHelper = SceneHelper(this)

    private val extras = LandscapeExtras(this)

    override val elements: List<*>
        get() {
            return extras.elements
        }

    /**
     * The owned wind and sound objects and the extras are disposed before the base teardown runs.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        extras.dispose()
        super.doDispose()
    }

    override fun doInit() {
        // The extras are initialised before the scene, since the elements getter reads from them.
        extras.init()

        val stateHost = SpineStateHost(this)
        stateHost.setRange(15f, 10f)
        stateHost.humanHeight = 1.8958334f
        stateHost.setMinSnowThickness(1.0f)
        stateHost.maxSnowHeight = 1200f
        setStateHost(stateHost)

        val season = SeasonGroup()
        season.assetPath = null
        season.setName("season")
        stateHost.content.addChild(season)

        val windModel = WindModel()
        windModel.init(context)
        // Starts the wind in the controller's current play state. Later changes come through
        // doPlayChange.
        windModel.isPlay = isPlay
        // The local variable shadows the field, so it is stored here for doPlayChange and
        // doDispose to use.
        this.windModel = windModel

        val skyLayer = SkyLayer()
        skyLayer.setDistance(2000f)
        season.addChild(skyLayer)

        val firsLayer = StaticLayer("firs", 800f)
        firsLayer.setMaxDistance(1200f)
        season.addChild(firsLayer)

        life = VillageLifePart("life")
        life.setGroup(true)
        life.setMaxDistance(1200f)
        season.addChild(life)

        val balloonsLayer = BalloonsLayer("balloons", "ground")
        // The base Y scales with the state host, so a scale of 2 gives 672 * 2 = 1344.
        balloonsLayer.setBaseY(672 * stateHost.getScale())
        balloonsLayer.setDistance(900f)
        season.addChild(balloonsLayer)
        balloons = balloonsLayer

        val birdsLayer = BirdsLayer(600f, "birds", "life")
        birdsLayer.birdId = "crow"
        birdsLayer.setAltitude(125f)
        birdsLayer.setDistance(850f)
        season.addChild(birdsLayer)

        val seasonEffect = SeasonEffect()
        seasonEffect.setMaxDistance(1200f)
        seasonEffect.setSeason(SeasonModel.Season.WINTER)
        season.addChild(seasonEffect)

        val groundLayer = GroundLayer("ground", 300f, 1200f)
        groundLayer.hasSnow = true
        groundLayer.setMaxDistance(1200f)
        season.addChild(groundLayer)

        val roadLayer = StaticLayer("road", 300f)
        roadLayer.isGroundPart = true
        roadLayer.setMaxDistance(1200f)
        season.addChild(roadLayer)

        val groundFront = StaticLayer("ground_front", 300f)
        groundFront.isGroundPart = true
        groundFront.setMaxDistance(1200f)
        season.addChild(groundFront)

        val fenceLayer = StaticLayer("fence", 770f)
        life.addChild(fenceLayer)

        val propLayer = PropLayer(460f)
        life.addChild(propLayer)

        val garlandLayer = GarlandLayer("garland_mc")
        garlandLayer.setDistance(460f)
        life.addChild(garlandLayer)

        // "pond_top" is also the name of the layer added to life further down.
        val treeLayer = TreeLayer(500f, "newyearTree", "pond_top")
        treeLayer.x = 600f
        treeLayer.y = 684f
        treeLayer.scaleFactor = 1f
        life.addChild(treeLayer)

        val rocksLayer = StaticLayer("well_rocks", 440f)
        life.addChild(rocksLayer)

        val pondLayer = StaticLayer("pond_bottom", 450f)
        pondLayer.setUnderlay(true)
        life.addChild(pondLayer)

        // 460f + 5 evaluates to 465f, five beyond the 460f given to the prop and garland layers.
        val pondTop = StaticLayer("pond_top", 460f + 5)
        life.addChild(pondTop)

        val foregroundLayer = ForegroundLayer("foreground")
        foregroundLayer.setDensity(0.6f)
        foregroundLayer.setMinHeight(0f)
        foregroundLayer.setMaxHeight(180f)
        foregroundLayer.setDepth(850f)
        foregroundLayer.spritePath = "landscape/foreground/burdocks"
        foregroundLayer.setMaxDistance(2000f)
        foregroundLayer.assetPath = null
        // The foreground is turned off only when context.mode equals 4.
        foregroundLayer.setEnabled((context.mode != 4))
        // It is added to the state host's content, so it sits outside the season group.
        stateHost.content.addChild(foregroundLayer)
        foreground = foregroundLayer

        val actorsLayer = ObjectLayer()
        actorsLayer.origin = Point(500f, 628f)
        actorsLayer.distanceRange = Point(1200f, 2000f)
        season.addChild(actorsLayer)

        // The controller needs the wind model, so it must be built after it. setPlay is called
        // before start so the sound begins in the current play state.
        soundController = SoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        windModel.isPlay = play
        soundController.setPlay(play)
    }

    override fun onLandscapeResize() {
        super.onLandscapeResize()
        updateScene()
    }

    private fun updateScene() {
        sceneHelper.update()
    }

    /**
     * The settings scale with the state host. At a scale of 1.5, eyeY is -195 and groundY is 1110.
     * centerX is half the view width.
     */
    override fun configureCamera() {
        super.configureCamera()
        val camera = getStateHost()
        val cameraSettings = CameraSettings()
        cameraSettings.setEyeY(getStateHost().getScale() * -130f)
        cameraSettings.setCenterX(getStateHost().getViewWidth() / 2f)
        cameraSettings.setGroundY(740f * getStateHost().getScale())
        cameraSettings.setNear(300f)
        cameraSettings.setFar(300f)
        camera.setCameraSettings(cameraSettings)
    }

    fun getSceneState(): PathTrack = sceneHelper.getSceneState()

    /**
     * A task is added only when the context supplies a texture load. The UI layer is set only if
     * that load succeeds, so on failure none is set.
     */
    override fun loadUiTask(parent: TaskGroup) {
        val loadTextures = context.getTextureLoadTask()
        if (loadTextures != null) {
            val loadDesktopTask = LoadTask(loadTextures)
            loadDesktopTask.setOnFinishCallbackFun {
                if (!loadTextures.isSuccess) return@setOnFinishCallbackFun
                val layer = UiLayer(renderer, getAssetsDir() + "/ui", 2)
                setUiLayer(layer)
            }
            parent.add(loadDesktopTask)
        }
    }

    fun getReady(): Boolean {
        return ready
    }

    /**
     * The delta is not inspected. Any info change triggers a full scene update.
     */
    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        updateScene()
    }
}

/** The life part under its getter spelling. */
fun LandscapeController.getLife(): VillageLifePart = life

/** The route graph read as a property (getSceneState()). */
val LandscapeController.sceneState: PathTrack
    get() = getSceneState()
