// Stand-in for the engine's move action: walks the owner's actor along the walk graph to a node (plus an offset) at the owner's speed.
package npc.action

import geom.Vec2

open class MoveAction(val node: Int, val state: MoveState = MoveState.MOVE) : BaseAction() {
    enum class MoveState { MOVE, MOVE_OFFSET }

    private var offset = Vec2(0f)
    private val points = ArrayDeque<Vec2>()
    val nodeIndex get() = node
    val dstIndex get() = node
    val moveType get() = state

    fun setOffset(v: Vec2) {
        offset = v.copy()
    }

    override val key get() = "move to node $node"

    /** The points to pass, last the goal: the nodes between the start and the goal, so the move never runs past its goal or back behind its start. */
    protected open fun waypoints(): List<Vec2> {
        val from = owner.view.worldPositionXZ
        val route = owner.walkGraph().route(from, node).map { it.position() }
        val goal = route.last() + offset
        return route.dropLast(1).filter { (it.x - from.x) * (goal.x - it.x) > 0f } + goal
    }

    private var walks = false

    /** Whether the move can begin, setting it going with the walk; a move that can't ends at once. */
    protected open fun tryMoveToNode(dstIndex: Int): Boolean {
        walks = true
        return true
    }

    override fun start() {
        if (!tryMoveToNode(node)) return finish()
        points.clear()
        points.addAll(waypoints())
        leg()
    }

    /** Starts the walk animation for the leg to the next point. */
    private fun leg() {
        val p = points.firstOrNull() ?: return
        val d = p - owner.view.worldPositionXZ
        if (d.x != 0f) owner.view.direction = if (d.x < 0) 1 else 2
        // A move whose own tryMoveToNode sets it going moves with what the actor plays.
        if (walks) owner.startWalk(owner.walkAnimationFor(d))
    }

    override fun update(dt: Float) {
        val a = owner.view
        var step = owner.moveSpeed() * dt
        while (step > 0) {
            val p = points.firstOrNull() ?: break
            val d = p - a.worldPositionXZ
            val len = d.length()
            if (len <= step) {
                a.worldPositionXZ = p
                points.removeFirst()
                step -= len
                leg()
            } else {
                a.worldPositionXZ = a.worldPositionXZ + d * (step / len)
                step = 0f
            }
        }
        if (points.isEmpty()) finish()
    }
}
