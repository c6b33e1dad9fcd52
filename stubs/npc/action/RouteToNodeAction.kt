// Stand-in for the engine's route action: walks the actor through walk-graph nodes in turn, to the last one less an offset.
package npc.action

import geom.Vec2

open class RouteToNodeAction(private val nodes: List<Int>, private val offset: Vec2? = null, val exact: Boolean = false) : BaseAction() {
    constructor(node: Int) : this(listOf(node))
    constructor(node: Int, offset: Vec2, exact: Boolean = false) : this(listOf(node), offset, exact)
    constructor(nodes: Array<Int>) : this(nodes.toList())

    private val moves = ArrayDeque<MoveAction>()

    override val key get() = "route to node ${nodes.joinToString()}"

    protected open fun createMove(dstIndex: Int, type: MoveAction.MoveState) = MoveAction(dstIndex, type)

    override fun start() {
        for ((i, id) in nodes.withIndex()) {
            val last = i == nodes.lastIndex && offset != null
            moves.add(createMove(id, if (last) MoveAction.MoveState.MOVE_OFFSET else MoveAction.MoveState.MOVE).also { if (last) it.setOffset(offset!!.negate()) })
        }
        moves.firstOrNull()?.begin(owner) ?: finish()
    }

    override fun update(dt: Float) {
        val m = moves.firstOrNull() ?: return finish()
        m.advance(dt)
        if (!m.isFinished) return
        moves.removeFirst()
        moves.firstOrNull()?.begin(owner) ?: finish()
    }
}
