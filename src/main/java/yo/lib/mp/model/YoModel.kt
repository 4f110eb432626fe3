package yo.lib.mp.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.ad.AdModel
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import java.io.File

/**
 * The app model's root, made anew by start() when the app starts.
 */
object YoModel {
    lateinit var locationManager: LocationManager
        private set
    lateinit var remoteConfig: YoRemoteConfig
        private set
    lateinit var landscapeRepo: LandscapeRepository
        private set
    lateinit var landscapeManager: LandscapeManager
        private set
    /** The landscape built in, the default before any other is chosen. */
    lateinit var villageLandscapeId: String
        private set
    /** The town landscape with its street life. */
    const val streetLandscapeId = "street"
    lateinit var licenseManager: LicenseManager
        private set
    lateinit var ad: AdModel
        private set
    /** The location on the home screen, the selected one, and its moment. */
    lateinit var mainLocation: Location
        private set
    lateinit var mainMoment: MomentModel
        private set
    private var billingController: BillingController? = null
    private lateinit var licenseFile: File
    /**
     * Fixed for this build: every check of store, edition or isRustore sees these constants.
     */
    val store = Store.PLAY_STORE
    val edition = Edition.FREE
    val isRustore = false

    /**
     * Reads the saved model from dir and starts it on the platform's billing.
     */
    fun start(dir: File, billing: IBillingModel, billingController: BillingController) {
        // Everything is made anew on each start, and earlier objects are dropped.
        locationManager = LocationManager()
        remoteConfig = YoRemoteConfig()
        landscapeRepo = LandscapeRepository(File(dir, "landscapes"))
        landscapeManager = LandscapeManager()
        // Set before the repository ids are added and before LandscapeRegistry may first read it.
        villageLandscapeId = landscapeManager.defaultLandscapeId
        landscapeRepo.addLandscapeId(villageLandscapeId)
        landscapeRepo.addLandscapeId(streetLandscapeId)
        landscapeManager.readJson()
        landscapeManager.start()

        this.billingController = billingController
        licenseFile = File(dir, "license.json")
        licenseManager = LicenseManager()
        // The billing model is given before readJson and start.
        licenseManager.billingModel = billing
        // With no license file yet, readJson gets null.
        licenseManager.readJson(if (licenseFile.exists()) JsonUtil.parse(licenseFile.readText()) else null)
        // Every license change is written back to license.json at once.
        licenseManager.onChange.add(EventListener<Any?> { saveLicense() })
        licenseManager.start()
        ad = AdModel()

        mainLocation = Location(locationManager, "main")
        // The main location starts on the location manager's selected id.
        mainLocation.select(locationManager.selectedId)
        mainMoment = MomentModel(mainLocation, "main")
    }

    private fun saveLicense() {
        val map = HashMap<String, JsonElement>()
        licenseManager.writeJson(map)
        // Overwrites the whole file with the full license json each time.
        licenseFile.writeText(JsonUtil.stringify(JsonObject(map)))
    }

    /**
     * Throws if called before start has set a controller.
     */
    fun requireBillingController(): BillingController = checkNotNull(billingController)

    /** Sales are sold as subscriptions. */
    fun isSaleAvailable(): Boolean = licenseManager.isSubscriptionPowered

    /** The alarm clock rings on a phone, not on a TV. */
    fun isAlarmClockSupported(): Boolean = !platform.ScreenMetrics.isTv

    /** No setting of this program forces the activities into full screen. */
    fun getToForceFullScreenActivities(): Boolean = false
}
