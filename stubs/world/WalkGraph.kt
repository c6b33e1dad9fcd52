// Stand-in for the village landscape's walk graph: the nodes the scenes name, each with a position (x, z), linked in order of x.
package world

import geom.Vec2

class WalkGraph(points: Map<Int, Vec2>, private val outer: WalkGraph? = null) {
    class Node(val id: Int, private val point: Vec2) {
        fun position() = point.copy()
        fun getPosition() = position()
        fun point() = position()
        fun getPoint() = position()
        @get:JvmName("positionValue") val position get() = position()
    }

    private val nodes = points.mapValues { Node(it.key, it.value) }
    /** Node ids ordered by x: each node is linked to its neighbours in this order. */
    private val chain = nodes.values.sortedBy { it.position().x }.map { it.id }

    fun node(id: Int): Node = nodes[id] ?: outer?.node(id) ?: throw NoSuchElementException("no walk node $id")
    fun getNode(id: Int) = node(id)
    fun getPoint(id: Int) = node(id)
    fun pick(id: Int) = node(id)

    /** The graph of a road through the nodes [ids]: moves keep to them; the others are still found by id. */
    fun road(ids: List<Int>) = WalkGraph(ids.associateWith { node(it).position() }, this)

    /** The road's far ends: for one coming in from the left, the right end; from the right, the left end. */
    val leftEnd get() = chain.last()
    val rightEnd get() = chain.first()

    /** The ids passed from node [from] to node [to], both included. */
    fun findPath(from: Int, to: Int) = route(node(from).position(), to).map { it.id }

    /** The point of the chain's polyline below [p]'s x, at the depth between the nodes around it. */
    fun nearestPoint(p: Vec2): Vec2 {
        val pts = chain.map { node(it).position() }
        val b = pts.firstOrNull { it.x >= p.x } ?: return pts.last()
        val a = pts.lastOrNull { it.x <= p.x } ?: return b
        val t = if (b.x == a.x) 0f else (p.x - a.x) / (b.x - a.x)
        return Vec2(p.x, a.y + (b.y - a.y) * t)
    }
    fun closestPoint(p: Vec2) = nearestPoint(p)
    fun clamp(p: Vec2) = nearestPoint(p)

    fun nearest(p: Vec2): Node = nodes.values.minBy { (it.position() - p).length() }

    /** The nodes passed from the node nearest [from] to [to], [to] included. */
    fun route(from: Vec2, to: Int): List<Node> {
        val a = chain.indexOf(nearest(from).id)
        val b = chain.indexOf(to)
        val ids = if (a <= b) chain.subList(a, b + 1) else chain.subList(b, a + 1).reversed()
        return ids.map { node(it) }
    }

    companion object {
        /** The village: the house door at node 2, the bench at 34, the water past 18, the road from 24 to 22. */
        val village = WalkGraph(mapOf(
            0 to Vec2(300f, 120f), 1 to Vec2(420f, 110f), 2 to Vec2(600f, 100f), 3 to Vec2(700f, 130f),
            5 to Vec2(800f, 140f), 7 to Vec2(540f, 110f), 8 to Vec2(250f, 150f), 9 to Vec2(520f, 90f), 10 to Vec2(480f, 80f),
            11 to Vec2(560f, 70f), 12 to Vec2(640f, 70f), 13 to Vec2(720f, 80f), 14 to Vec2(680f, 60f),
            15 to Vec2(610f, 60f), 18 to Vec2(900f, 160f), 20 to Vec2(500f, 140f), 21 to Vec2(1000f, 180f),
            22 to Vec2(1150f, 180f), 23 to Vec2(150f, 180f), 24 to Vec2(50f, 180f), 33 to Vec2(650f, 150f),
            34 to Vec2(380f, 130f), 35 to Vec2(760f, 110f), 36 to Vec2(450f, 150f), 40 to Vec2(950f, 200f)
        ))
    }
}
