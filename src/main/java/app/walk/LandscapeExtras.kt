package app.walk

/**
 * The village's extra elements, named: the parts that a landscape's options may turn on or off
 * beside the layer tree.
 */
class LandscapeExtras(private val landscape: LandscapeController) {
    val elements = mutableListOf<String>()

    fun init() {
        // Each init appends the names, so two inits without a dispose list every name twice.
        elements.addAll(listOf("balloons", "birds", "garland", "newyearTree", "foreground"))
    }

    fun dispose() {
        elements.clear()
    }
}
