/*
 * Picks the landscape id to show for a location and keeps the default landscape id, which it
 * persists through the landscape repository. findLandscapeIdForLocationId weighs the location's
 * own landscape, the geo-location landscape and the default. The resolve methods then replace the
 * abstract "#random" id with the random controller's current id. Changing defaultLandscapeId calls
 * invalidate on validateAction, whose body validate runs save, and apply flushes that action.
 */
package yo.lib.mp.model

import web.UrlOpener

import java.util.HashMap

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import core.Feedback

import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.KmLaunch

import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

class LandscapeManager {
    private var _defaultLandscapeId: String? = null
    val onChange: Signal = Signal()
    var randomController = RandomLandscapeController(this)
    /**
     * Deferred action whose body is validate, so flushing it ends in save writing the options.
     */
    private val validateAction = KmLaunch({ validate() }, "LandscapeManager")

    private fun save() {
        val map = HashMap<String, JsonElement>()
        writeJson(map)
        // Builds the JSON with writeJson, so the default id and the random-controller state are
        // written together in one object.
        LandscapeRepository.WriteOptionsJsonTask(JsonUtil.stringify(JsonObject(map))).start()
    }

    private fun validate() {
        save()
    }

    fun apply() {
        validateAction.flush()
    }

    fun findLandscapeIdForLocationId(locationId: String): String {
        Feedback.instance().assertThread()
        val manager = YoModel.locationManager
        // An unknown location, or one whose city id does not resolve, gets the default id at once.
        val info = LocationInfoCollection.getOrNull(manager.resolveCityIdOrNull(locationId))
            ?: return YoModel.landscapeManager.defaultLandscapeId
        val infoLandscapeId = info.findLandscapeId()
        val geoInfo = manager.geoLocationInfo
        val geoLandscapeId = geoInfo.landscapeId
        val isHome = locationId == LocationManager.HOME && manager.isGeoLocationEnabled
        val isGlobal = infoLandscapeId == "#global"
        // Worked case: info id "#global" with geo enabled and geo id "g" gives "g"; with geo
        // disabled it gives the default id.
        var resultId = if (isGlobal) defaultLandscapeId else infoLandscapeId
        if (isGlobal && manager.isGeoLocationEnabled && geoLandscapeId != null) {
            resultId = geoLandscapeId
        }
        if (isHome) {
            // On the web platform the geo landscape always wins for the home location
            if (UrlOpener.isWebPlatform()) {
                resultId = if (geoLandscapeId == null) defaultLandscapeId else geoLandscapeId
            } else {
                // Off the web, the geo landscape replaces the location's own id only when it is
                // set and it either overrides locations, or the location has no own id, or the
                // location uses "#global". For example, own id "a", geo "g" and no override gives
                // "a".
                if (geoLandscapeId != null && (geoInfo.landscapeOverridesLocation || infoLandscapeId == null || isGlobal)) {
                    resultId = geoLandscapeId
                }
            }
        }
        // Any path that left null ends on the default id.
        return if (resultId == null) defaultLandscapeId else resultId
    }

    var defaultLandscapeId: String
        get() = _defaultLandscapeId ?: "com.yowindow.village"
        set(value) {
            // Equal values skip invalidate and the change signal, so there is no redundant save or
            // dispatch.
            if (_defaultLandscapeId == value) return
            _defaultLandscapeId = value
            invalidate()
            onChange.dispatch(null)
        }

    val selectedLandscapeId: String
        get() = findLandscapeIdForLocationId(YoModel.locationManager.selectedId)

    fun invalidate() {
        validateAction.invalidate()
    }

    fun readJson() {
        // Assigns the backing field directly, so loading neither schedules a save nor dispatches
        // onChange.
        _defaultLandscapeId = JsonUtil.findString(YoModel.landscapeRepo.getOptionsJson(), "defaultId")
        randomController.readJson()
    }

    fun resolveLandscapeId(abstractLandscapeId: String): String {
        Feedback.instance().assertThread()
        return if (abstractLandscapeId == "#random") randomController.currentId else abstractLandscapeId
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        Feedback.instance().assertThread()
        return resolveLandscapeId(findLandscapeIdForLocationId(locationId))
    }

    fun resolveLandscapeIdOrNull(abstractLandscapeId: String?): String? {
        Feedback.instance().assertThread()
        if (abstractLandscapeId == null) {
            return null
        }
        return resolveLandscapeId(abstractLandscapeId)
    }

    fun resolveSelectedLandscapeId(): String {
        return resolveLandscapeId(selectedLandscapeId)
    }

    fun start() {
        Feedback.instance().assertThread()
        randomController.start()
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        JsonUtil.put(map, "defaultId", _defaultLandscapeId)
        randomController.writeJson(map)
    }
}
