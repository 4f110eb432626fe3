/*
 * Checks YoDate's JSON round trip and the error fields of YoDataEntity, with plain JUnit and no
 * Robolectric. A date reads either a value string or an error with its source, and writes back the
 * same shape. A null or cleared date writes null.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lib.mp.json.JsonUtil

class YoDateTest {
    private fun json(text: String) = JsonUtil.parse(text).jsonObject

    @Test
    fun weatherJsonRoundTrips() {
        val date = YoDate()
        date.reflectJson(json("""{"value": "2024-03-05T12:30:00Z"}"""))
        // 1709641800000 is that instant in milliseconds since the epoch.
        assertEquals(1709641800000L, date.value)
        assertEquals(json("""{"value": "2024-03-05T12:30:00Z"}"""), date.toJsonObject())

        // An error object sets the value to 0 but keeps error and source, so it writes back the
        // error form rather than a zero date.
        date.reflectJson(json("""{"error": "timeout", "source": "metar"}"""))
        assertEquals(0L, date.value)
        assertEquals(json("""{"error": "timeout", "source": "metar"}"""), date.toJsonObject())

        date.reflectJson(null)
        assertFalse(date.isProvided())
        assertNull(date.toJsonObject())
    }

    @Test
    fun aClearedDateWritesNothing() {
        val date = YoDate()
        date.reflectJson(json("""{"value": "2024-03-05T12:30:00Z"}"""))
        // clear drops the value read before, so nothing is written.
        date.clear()
        assertNull(date.toJsonObject())
    }

    @Test
    fun aDateSetFromAnotherWritesTheOthersValue() {
        val date = YoDate()
        date.reflectJson(json("""{"value": "2024-03-05T12:30:00Z"}"""))
        val other = YoDate()
        other.reflectJson(json("""{"value": "2024-03-06T08:00:00Z"}"""))
        // setDate takes the other date's value, so the output carries the other's string.
        date.setDate(other)
        assertEquals(json("""{"value": "2024-03-06T08:00:00Z"}"""), date.toJsonObject())
    }

    @Test
    fun deserializeReadsTheErrorAndSourceStrings() {
        // This single-use serializer reaches YoDataEntity.deserialize, which needs a JsonDecoder
        // together with the parsed object; serialize is never called here.
        val serializer = object : KSerializer<YoDataEntity> {
            override val descriptor = buildClassSerialDescriptor("YoDataEntity")
            override fun serialize(encoder: Encoder, value: YoDataEntity) = throw UnsupportedOperationException()
            override fun deserialize(decoder: Decoder): YoDataEntity {
                val jsonDecoder = decoder as JsonDecoder
                return YoDataEntity().apply { deserialize(jsonDecoder, jsonDecoder.decodeJsonElement().jsonObject) }
            }
        }
        val entity = Json.decodeFromString(serializer, """{"error": "timeout", "source": "metar"}""")
        assertEquals("timeout", entity.error)
        assertEquals("metar", entity.source)
        // A missing error key leaves error null.
        assertNull(Json.decodeFromString(serializer, """{"source": "metar"}""").error)
    }
}
