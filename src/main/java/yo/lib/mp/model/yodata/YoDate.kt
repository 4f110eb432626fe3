/*
 * Adds a date to YoDataEntity, kept both as the raw string from the "value" key and as the Long
 * that TimeUtils.parse gives for it. fillMap writes back the raw string, not a format of value, so
 * changing value alone does not change the JSON output.
 */
package yo.lib.mp.model.yodata

import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class YoDate : YoDataEntity() {
    @JvmField
    var value: Long = 0
    private var dateString: String? = null

    override fun clear() {
        super.clear()
        this.value = 0
        this.dateString = null
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtil.put(map, "value", this.dateString)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        this.dateString = JsonUtil.getString(json, "value")
        // A missing value key gives 0, the same value clear sets.
        this.value = if (this.dateString != null) TimeUtils.parse(this.dateString!!) else 0L
    }

    /**
     * Copies value, error, source and the date string that fillMap writes.
     */
    fun setDate(other: YoDate) {
        this.value = other.value
        this.dateString = other.dateString
        this.error = other.error
        this.source = other.source
    }

    override fun toString(): String {
        return TimeUtils.format(this.value)
    }
}
