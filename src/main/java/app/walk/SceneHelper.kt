package app.walk

import app.path.PathTrack

/**
 * Keeps the village's route graph: the yard's paths, in world x (pixels from the view's centre) and
 * z (distance). The yard spans the view, so update() lays the graph out again for the view's width.
 */
class SceneHelper(private val landscape: LandscapeController) {
    private var track: PathTrack? = null
    private var width = 0f

    /**
     * The graph is built on first use.
     */
    fun getSceneState(): PathTrack = track ?: build().also { track = it }

    /** Lays the graph out again for the view; its nodes stay the same objects, which walkers hold. */
    fun update() {
        val t = build()
        // If nothing was built yet, the new graph is kept as is.
        val old = track ?: return run { track = t }
        // Only positions are copied. Edges and nodes keep those of the first build, and every new
        // id must exist in the old graph.
        for (id in t.nodeIds) {
            val p = t.getNode(id).position
            // Positions are written in place so that the objects walkers hold see the new layout.
            old.getNode(id).position.data[0] = p.x
            old.getNode(id).position.data[1] = p.y
        }
    }

    private fun build(): PathTrack {
        width = landscape.getStateHost().getViewWidth()
        // Example: a width of 800 gives half 400 and road nodes 1..5 at x 400, 200, 0, -200, -400.
        val half = width / 2
        val t = PathTrack()
        // Along the road (1..5) at 460, the yard (6..8) nearer, and the pond's shore (9) farther.
        for (i in 1..5) t.addNode(i, half - (i - 1) * width / 4, 460f)
        t.addNode(6, half / 2, 400f)
        t.addNode(7, 0f, 380f)
        t.addNode(8, -half / 2, 400f)
        t.addNode(9, -half / 3, 470f)
        // The life part's places: the road's ends and the yard on it (0, 21..24), the chickens'
        // grazing zones (23, 25, 34) and coop (27, 28), the well (33), the stump (35), a path to
        // the pasture (10), the ways to the coop (18, 26), and the pasture row (36 in its middle) far behind (39..31 left to right, 32 its exit).
        // The road runs from 24 at the left to 22 at the right, 5, 0, 23, 1, 21 in that order between: the road
        // crossers (sled, ski, tractor, horse) come in at the left edge with direction 2 (+x) and leave to 22,
        // and the dog's frames 5, 0, 23, 1, 21 go to +x with direction 2.
        t.addNode(0, -half * 0.6f, 470f)
        // Nodes 21, 22 and 24 lie beyond the view's edges: 22 and 24 are 300 past them.
        t.addNode(21, half + 150f, 470f)
        t.addNode(22, half + 300f, 460f)
        t.addNode(23, -half * 0.2f, 430f)
        t.addNode(24, -half - 300f, 460f)
        t.addNode(25, half * 0.3f, 420f)
        t.addNode(27, half * 0.7f, 440f)
        t.addNode(28, half * 0.75f, 445f)
        t.addNode(33, -half * 0.35f, 440f)
        t.addNode(34, -half * 0.1f, 400f)
        t.addNode(35, half * 0.5f, 410f)
        t.addNode(10, -half * 0.4f, 560f)
        t.addNode(18, half * 0.2f, 445f)
        t.addNode(26, half * 0.5f, 450f)
        t.addNode(36, -half * 0.1f, 650f)
        // The grandpa's places: his umbrella walk's stops from the shore to the pasture and back by
        // the chickens (12, 14, 13, 20; he walks straight between them; 20 by the chicken yard,
        // joined to 3), and the ice hole off 18 (40).
        t.addNode(12, -half * 0.2f, 520f)
        t.addNode(14, -half * 0.1f, 600f)
        t.addNode(13, half * 0.3f, 540f)
        t.addNode(20, half * 0.1f, 435f)
        t.addNode(40, half * 0.25f, 480f)
        // Example: with a width of 800, the exit 32 lies at x -700, and 31 lies at 360.
        val pasture = listOf(32 to -half - 300f, 39 to -half * 0.9f, 38 to -half * 0.6f, 37 to -half * 0.3f, 15 to 0f,
            11 to half * 0.3f, 29 to half * 0.5f, 30 to half * 0.7f, 31 to half * 0.9f)
        for ((id, x) in pasture) t.addNode(id, x, 650f)
        // The pasture nodes are chained in list order: 32, 39, 38, 37, 15, 11, 29, 30, 31.
        for (i in 0 until pasture.size - 1) t.addEdge(pasture[i].first, pasture[i + 1].first)
        for ((a, b) in listOf(22 to 21, 21 to 1, 5 to 24, 5 to 0, 0 to 23, 23 to 1, 23 to 25, 25 to 27, 27 to 28,
            25 to 34, 34 to 7, 25 to 35, 23 to 33, 33 to 8, 0 to 10, 10 to 15,
            23 to 18, 18 to 28, 3 to 26, 26 to 28, 15 to 36,
            20 to 3, 18 to 40)) t.addEdge(a, b)
        // These edges link the road 1, 2, 3, 4, 5.
        for (i in 1..4) t.addEdge(i, i + 1)
        t.addEdge(2, 6)
        t.addEdge(6, 7)
        t.addEdge(7, 8)
        t.addEdge(8, 4)
        t.addEdge(8, 9)
        return t
    }

    /**
     * This is the width of the last build, and 0 before any build.
     */
    val layoutWidth: Float
        get() = width
}
