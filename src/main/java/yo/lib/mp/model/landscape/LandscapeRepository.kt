package yo.lib.mp.model.landscape

import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import kotlinx.serialization.json.JsonElement
import java.io.File

/**
 * The landscapes the app knows, and their options, kept in options.json of the repository's folder.
 */
class LandscapeRepository(dir: File) {
    private val optionsFile = File(dir, "options.json")
    private val landscapeIds = mutableListOf<String>()

    fun getLandscapeIds(): List<String> = landscapeIds

    fun addLandscapeId(id: String) {
        if (id !in landscapeIds) landscapeIds.add(id)
    }

    fun getOptionsJson(): JsonElement? = if (optionsFile.exists()) JsonUtil.parse(optionsFile.readText()) else null

    class WriteOptionsJsonTask(private val json: String) : Task() {
        override fun doStart() {
            val file = YoModel.landscapeRepo.optionsFile
            file.parentFile?.mkdirs()
            file.writeText(json)
            done()
        }
    }
}
