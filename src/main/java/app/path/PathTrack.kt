package app.path

import rs.lib.mp.pixi.Point

/**
 * The scene's route graph: numbered nodes at world points (x, z) joined by edges that can be walked
 * both ways.
 */
class PathTrack {
    class Node(val id: Int, val position: Point)

    private val nodes = LinkedHashMap<Int, Node>()
    private val links = HashMap<Int, MutableSet<Int>>()

    fun addNode(id: Int, x: Float, z: Float): Node = Node(id, Point(x, z)).also { nodes[id] = it }

    fun addEdge(a: Int, b: Int) {
        links.getOrPut(a) { mutableSetOf() }.add(b)
        links.getOrPut(b) { mutableSetOf() }.add(a)
    }

    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("No node $id")

    val nodeIds: Set<Int>
        get() = nodes.keys

    /** The nodes from one to the other by the fewest edges, both included; empty when none joins them. */
    fun findRoute(from: Int, to: Int): List<Int> {
        val previous = HashMap<Int, Int>()
        val queue = ArrayDeque(listOf(from))
        val seen = mutableSetOf(from)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (id == to) {
                val route = mutableListOf(to)
                while (route.last() != from) route.add(previous.getValue(route.last()))
                return route.reversed()
            }
            for (next in links[id].orEmpty()) {
                if (seen.add(next)) {
                    previous[next] = id
                    queue.add(next)
                }
            }
        }
        return emptyList()
    }
}
