// Stand-in for the engine's move action: walks the owner's actor along the walk graph to a node (plus an offset) at the owner's speed.
package npc.action

import geom.Vec2

open class MoveAction(val node: Int, val state: MoveState = MoveState.MOVE) : BaseAction() {
    enum class MoveState { MOVE, MOVE_OFFSET }

    private var offset = Vec2(0f)
    private val points = ArrayDeque<Vec2>()

    fun setOffset(v: Vec2) {
        offset = v.copy()
    }

    override fun getName() = "move to node $node"

    /** The points to pass, last the goal. */
    protected open fun waypoints(): List<Vec2> {
        val route = owner.walkGraph().route(owner.actor.worldPositionXZ, node).map { it.position() }
        return route.dropLast(1) + (route.last() + offset)
    }

    override fun start() {
        points.clear()
        points.addAll(waypoints())
        owner.actor.spineObject.setAnimation(0, owner.walkAnimationName(), true)
    }

    override fun update(dt: Float) {
        val a = owner.actor
        var step = owner.moveSpeed() * dt / 1000f
        while (step > 0) {
            val p = points.firstOrNull() ?: break
            val d = p - a.worldPositionXZ
            val len = d.length()
            if (d.x != 0f) a.direction = if (d.x < 0) 1 else 2
            if (len <= step) {
                a.worldPositionXZ = p
                points.removeFirst()
                step -= len
            } else {
                a.worldPositionXZ = a.worldPositionXZ + d * (step / len)
                step = 0f
            }
        }
        if (points.isEmpty()) finish()
    }
}
