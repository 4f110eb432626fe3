/*
 * Tracks which repository landscape "#random" shows and persists it as "randomId" in the options
 * JSON; start() advances it through the repository's ids, and currentId falls back to the
 * manager's default until one is stored.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

/**
 * "#random": each start moves on to the next of the repository's landscapes.
 */
class RandomLandscapeController(private val manager: LandscapeManager) {
    private var storedId: String? = null

    val currentId: String
        get() = storedId ?: manager.defaultLandscapeId

    fun readJson() {
        storedId = JsonUtil.findString(YoModel.landscapeRepo.getOptionsJson(), "randomId")
    }

    fun start() {
        val ids = YoModel.landscapeRepo.getLandscapeIds()
        if (ids.isEmpty()) return
        // A null or unlisted id gives indexOf -1, so stepping lands on index 0; the modulo wraps
        // the last id back to the first, e.g. index 2 of 3 ids goes to 0.
        storedId = ids[(ids.indexOf(storedId) + 1) % ids.size]
        manager.invalidate()
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        JsonUtil.put(map, "randomId", storedId)
    }
}
