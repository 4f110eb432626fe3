package app.walk

import app.path.PathTrack

/**
 * Keeps the village's route graph: the yard's paths, in world x (pixels from the view's centre) and
 * z (distance). The yard spans the view, so update() lays the graph out again for the view's width.
 */
class SceneHelper(private val landscape: LandscapeController) {
    private var track: PathTrack? = null
    private var width = 0f

    fun getSceneState(): PathTrack = track ?: build().also { track = it }

    fun update() {
        track = build()
    }

    private fun build(): PathTrack {
        width = landscape.getStateHost().getViewWidth()
        val half = width / 2
        val t = PathTrack()
        // Along the road (1..5) at 460, the yard (6..8) nearer, and the pond's shore (9) farther.
        for (i in 1..5) t.addNode(i, -half + (i - 1) * width / 4, 460f)
        t.addNode(6, -half / 2, 400f)
        t.addNode(7, 0f, 380f)
        t.addNode(8, half / 2, 400f)
        t.addNode(9, half / 3, 470f)
        for (i in 1..4) t.addEdge(i, i + 1)
        t.addEdge(2, 6)
        t.addEdge(6, 7)
        t.addEdge(7, 8)
        t.addEdge(8, 4)
        t.addEdge(8, 9)
        return t
    }

    val layoutWidth: Float
        get() = width
}
