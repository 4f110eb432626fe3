/*
 * Holds the error and source fields shared by data entities and moves them to and from JSON.
 * reflectJson and deserialize read them, fillMap writes them, and toJsonObject wraps the filled
 * map. An error of "notProvided" marks an entity with no data: clear and reflectJson(null) set it,
 * and isProvided tests it.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

open class YoDataEntity {
    @JvmField
    var error: String? = null
    @JvmField
    var source: String? = null

    fun setDataEntity(other: YoDataEntity) {
        this.error = other.error
        this.source = other.source
    }

    open fun isProvided(): Boolean = error != "notProvided"

    fun toJsonObject(): JsonObject? {
        val map = LinkedHashMap<String, JsonElement>()
        fillMap(map)
        // The map stays empty when error is null or "notProvided" and no subclass adds keys, so
        // callers get null instead of an empty object.
        if (map.isEmpty()) return null
        return JsonObject(map)
    }

    open fun deserialize(decoder: JsonDecoder, node: JsonObject) {
        node["error"]?.let {
            this.error = decoder.json.decodeFromJsonElement(String.serializer(), it)
        } ?: run { this.error = null }
        // A missing error key resets error to null, but a missing source key leaves the previous
        // source in place.
        node["source"]?.let {
            this.source = decoder.json.decodeFromJsonElement(String.serializer(), it)
        }
    }

    open fun clear() {
        this.error = "notProvided"
        this.source = null
    }

    open fun fillMap(map: MutableMap<String, JsonElement>) {
        // Source is written only together with a real error, never on its own.
        if (this.error == null || this.error == "notProvided") return
        JsonUtil.put(map, "error", this.error)
        JsonUtil.put(map, "source", this.source)
    }

    /**
     * Reflects the root JSON object into YoDataEntity fields
     * @param json Can be null
     */
    open fun reflectJson(json: JsonObject?) {
        if (json == null) {
            this.error = "notProvided"
            this.source = null
            return
        }
        this.error = JsonUtil.getString(json, "error")
        this.source = JsonUtil.getString(json, "source")
    }

    override fun toString(): String {
        return "YoDataEntity"
    }
}
