package yo.lib.mp.model.location

/**
 * Location ids: a city is "gn:" and its GeoNames id.
 */
object LocationId {
    private const val GN = "gn:"

    /** The GeoNames id of a city id; null for any other id. */
    fun stripGnOrNull(id: String?): String? = if (id != null && id.startsWith(GN)) id.substring(GN.length) else null
}
