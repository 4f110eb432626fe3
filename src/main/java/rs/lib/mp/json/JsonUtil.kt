package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The boolean under key, or the default when the key is missing or not a boolean. */
fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean =
    ((json as? JsonObject)?.get(key) as? JsonPrimitive)?.booleanOrNull ?: default

object JsonUtil {
    fun stringify(json: JsonElement): String = Json.encodeToString(JsonElement.serializer(), json)

    /**
     * Malformed text throws a SerializationException.
     */
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Null when json is not an object or the key does not hold an object.
     */
    fun findObject(json: JsonElement?, key: String): JsonObject? = (json as? JsonObject)?.get(key) as? JsonObject

    /**
     * Null for a missing key, a non-primitive value or JSON null; numbers and booleans come back
     * as their text.
     */
    fun findString(json: JsonElement?, key: String): String? = ((json as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull

    /**
     * Unlike findString, this throws when the key holds an object or an array.
     */
    fun getString(json: JsonObject?, key: String): String? = json?.get(key)?.jsonPrimitive?.contentOrNull

    /** The map under key, made when missing; it stays the parent's value, so writes to it land there. */
    fun ensureMap(parent: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        (parent[key] as? JsonObject)?.let { return it.toMutableMap().also { map -> parent[key] = JsonObject(map) } }
        // A missing or non-object value is replaced by a new empty map.
        val map = LinkedHashMap<String, JsonElement>()
        parent[key] = JsonObject(map)
        return map
    }

    /** Puts a string; a null value writes nothing. */
    fun put(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value != null) {
            map[key] = JsonPrimitive(value)
        }
    }
}
