package yo.lib.mp.model.landscape

import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.net.URLEncoder

/**
 * The landscapes the app knows, and their options, kept in options.json of the repository's folder.
 */
class LandscapeRepository(private val dir: File) {
    private val optionsFile = File(dir, "options.json")
    private val landscapeIds = mutableListOf<String>()

    fun getLandscapeIds(): List<String> = landscapeIds

    fun addLandscapeId(id: String) {
        // Adding an id twice keeps one entry, in its first position.
        if (id !in landscapeIds) landscapeIds.add(id)
    }

    /** Reads the landscape's kept manifest into its info; one never kept leaves the info's own. */
    fun readManifest(info: LandscapeInfo) {
        val file = manifestFile(info.id)
        if (file.exists()) info.manifest.deserialize(file.readText())
    }

    fun writeManifest(info: LandscapeInfo) {
        val file = manifestFile(info.id)
        // Creates the manifests folder on the first write.
        file.parentFile?.mkdirs()
        file.writeText(checkNotNull(info.manifest.serializeToString()))
    }

    /**
     * Ids are URL-encoded, so an id with a slash still makes one file in manifests.
     */
    private fun manifestFile(id: String) = File(dir, "manifests/" + URLEncoder.encode(id, "UTF-8") + ".json")

    fun getOptionsJson(): JsonElement? = if (optionsFile.exists()) JsonUtil.parse(optionsFile.readText()) else null

    class WriteOptionsJsonTask(private val json: String) : Task() {
        override fun doStart() {
            // Writes to the repository that YoModel holds, not necessarily the one this task came
            // from.
            val file = YoModel.landscapeRepo.optionsFile
            file.parentFile?.mkdirs()
            file.writeText(json)
            done()
        }
    }
}
