package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.yodata.YoDataEntity
import yo.lib.mp.model.yodata.YoDate

/** A number of the weather data, as {"value": "..."}. */
class YoNumber : YoDataEntity() {
    /**
     * NaN stands for "not known".
     */
    var value = Float.NaN
        private set

    /** The value, 0 when it is not known. */
    val safeValue: Float
        get() = if (value.isNaN()) 0f else value

    /**
     * A number sent but not parseable counts as not provided.
     */
    override fun isProvided(): Boolean = super.isProvided() && !value.isNaN()

    /** The value read as a distance in metres; an unknown one counts as clear air, 10 km. */
    fun resolveDistance(): Float = if (value.isNaN()) 10000f else value

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        // The value comes as a string: "12.5" gives 12.5f. A missing or unparseable one gives NaN.
        value = JsonUtil.getString(json, "value")?.toFloatOrNull() ?: Float.NaN
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        // An unknown value is left out rather than written as NaN.
        if (!value.isNaN()) JsonUtil.put(map, "value", value.toString())
    }
}

/** Rain, snow or none ("no"), as {"value": "..."}. */
class Precipitation : YoDataEntity() {
    var mode: String? = null
        private set

    fun isRain(): Boolean = mode == "rain"

    fun isSnow(): Boolean = mode == "snow"

    fun isPrecipitation(): Boolean = isRain() || isSnow()

    /** How dense the fall is, 0..1; the weather data carries no intensity, so a fall counts as moderate. */
    fun getDensity(): Float = if (isPrecipitation()) 0.3f else 0f

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        // null when absent. "no" is neither rain nor snow.
        mode = JsonUtil.getString(json, "value")
    }
}

class Sky {
    /** "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast". */
    var clouds: String? = null
    val precipitation = Precipitation()

    fun isOvercast(): Boolean = clouds == "overcast"
}

class Wind {
    /** m/s. */
    val speed = YoNumber()
}

/**
 * The weather at one moment, read from the server's JSON.
 */
class MomentWeather : YoDataEntity() {
    val updateTime = YoDate()
    val temperature = YoNumber()
    val feelsLikeTemperature = YoNumber()
    val sky = Sky()
    val wind = Wind()
    /** Metres. */
    val visibility = YoNumber()

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        updateTime.reflectJson(JsonUtil.findObject(json, "updateTime"))
        temperature.reflectJson(JsonUtil.findObject(json, "temperature"))
        // The JSON key is "feelsLike", not the property's name.
        feelsLikeTemperature.reflectJson(JsonUtil.findObject(json, "feelsLike"))
        val sky = JsonUtil.findObject(json, "sky")
        this.sky.clouds = JsonUtil.findString(JsonUtil.findObject(sky, "clouds"), "value")
        this.sky.precipitation.reflectJson(JsonUtil.findObject(sky, "precipitation"))
        wind.speed.reflectJson(JsonUtil.findObject(JsonUtil.findObject(json, "wind"), "speed"))
        visibility.reflectJson(JsonUtil.findObject(json, "visibility"))
    }
}
