package app.path

import app.math.Vector2

/**
 * The scene's route graph: numbered nodes at world points (x, z) joined by edges that can be walked
 * both ways.
 */
class PathTrack {
    /**
     * Insertion order is kept, so findClosestPoint's fallback is the first node added.
     */
    private val nodes = LinkedHashMap<Int, PathNode>()
    private val links = HashMap<Int, MutableSet<Int>>()

    /**
     * A second node with the same id replaces the first; the edges stored for that id stay.
     */
    fun addNode(id: Int, x: Float, z: Float): PathNode = PathNode(id, Vector2(x, z)).also { nodes[id] = it }

    /**
     * Stored at both ends; adding the same edge again changes nothing, as both ends hold sets.
     */
    fun addEdge(a: Int, b: Int) {
        links.getOrPut(a) { mutableSetOf() }.add(b)
        links.getOrPut(b) { mutableSetOf() }.add(a)
    }

    class Edge(val start: Int, val end: Int)

    /** The edge whose segment passes nearest the point; null when there are no edges. */
    fun findNearestEdge(p: Vector2): Edge? {
        var best: Edge? = null
        var bestD = Float.MAX_VALUE
        for ((a, set) in links) for (b in set) {
            // Each edge appears in both ends' sets; skipping b < a visits it once.
            if (b < a) continue
            val pa = getNode(a).position
            val ab = getNode(b).position.sub(pa)
            val l2 = ab.lengthSquared()
            // t projects p onto the edge, clamped to the segment; a zero-length edge uses its
            // start point.
            val t = if (l2 == 0f) 0f else (p.sub(pa).dot(ab) / l2).coerceIn(0f, 1f)
            // Squared distances rank the same as distances, without the square root.
            val d = p.sub(pa.add(ab.mul(t))).lengthSquared()
            if (d < bestD) {
                bestD = d
                best = Edge(a, b)
            }
        }
        return best
    }

    companion object {
        /** The id of the node nearest the point. */
        fun findClosestNodeId(track: PathTrack, p: Vector2): Int =
            track.nodes.values.minByOrNull { it.position.sub(p).lengthSquared() }?.id ?: -1
    }

    fun findById(id: Int): PathNode = getNode(id)

    operator fun get(id: Int): PathNode = getNode(id)

    /** The one of the nodes nearest the point. */
    fun findNearestNode(p: Vector2, ids: List<Int>): Int = ids.minByOrNull { getNode(it).position.sub(p).lengthSquared() } ?: -1

    fun findNearest(p: Vector2, ids: List<Int>): Int = findNearestNode(p, ids)

    /** The point of the graph's edges nearest the point. */
    fun findClosestPoint(p: Vector2): Vector2 {
        // With no edges this falls back to the first node added; a graph with no nodes throws
        // here.
        val edge = findNearestEdge(p) ?: return getNode(nodes.keys.first()).position.copy()
        val pa = getNode(edge.start).position
        val ab = getNode(edge.end).position.sub(pa)
        val l2 = ab.lengthSquared()
        val t = if (l2 == 0f) 0f else (p.sub(pa).dot(ab) / l2).coerceIn(0f, 1f)
        return pa.add(ab.mul(t))
    }

    /** The graph of these nodes only, joined in the order given. */
    fun subtrack(ids: List<Int>): PathTrack {
        val t = PathTrack()
        // The vector's y holds the node's z, so it is passed as z.
        for (id in ids) getNode(id).position.let { t.addNode(id, it.x, it.y) }
        // Only neighbours in the list are joined; a single id gives one node with no edges.
        for (i in 0 until ids.size - 1) t.addEdge(ids[i], ids[i + 1])
        return t
    }

    /**
     * Throws for an unknown id; findNode returns null instead.
     */
    fun getNode(id: Int): PathNode = nodes[id] ?: throw IllegalArgumentException("No node $id")

    /** The node of the id, or null when this graph has none. */
    fun findNode(id: Int): PathNode? = nodes[id]

    /**
     * A live view of the keys, in insertion order.
     */
    val nodeIds: Set<Int>
        get() = nodes.keys

    /** The nodes from one to the other by the fewest edges, both included; empty when none joins them. */
    fun findRoute(from: Int, to: Int): List<Int> {
        val previous = HashMap<Int, Int>()
        // Breadth-first, so the first time `to` leaves the queue its route has the fewest edges.
        val queue = ArrayDeque(listOf(from))
        val seen = mutableSetOf(from)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // When from equals to, the route is that one node.
            if (id == to) {
                val route = mutableListOf(to)
                // Follows previous links back from `to`; every reached node but from has one.
                while (route.last() != from) route.add(previous.getValue(route.last()))
                return route.reversed()
            }
            // A node with no edges has no entry in links and counts as having no neighbours.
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
