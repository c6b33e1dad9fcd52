// Stand-in for the engine's straight move: walks the owner's actor in a straight line to a point (or a walk-graph node plus an offset) at the owner's speed.
package npc.action

import geom.Vec2
import kotlin.math.floor

class LinearMoveAction private constructor(private val node: Int?, private val point: Vec2) : BaseAction() {
    constructor(target: Vec2) : this(null, target)
    constructor(node: Int, offset: Vec2) : this(node as Int?, offset)

    /** True: the actor ends on the point itself; false: where its last whole step ends. */
    var isExact = false
    private var waitForCycleEnd = false
    private var directions: Array<Int>? = null
    private var target = Vec2(0f)
    private var cycleEnd = -1f

    /** True: once there, the walk animation plays to the end of its cycle before the action ends. */
    fun setWaitForCycleEnd(value: Boolean) {
        waitForCycleEnd = value
    }

    /** The directions (1 left, 2 right) that the actor may turn to on the way; it keeps facing otherwise. */
    fun setAllowedNodes(ids: Array<Int>) {
        directions = ids
    }

    override fun getName() = "move straight to " + (node?.let { "node $it + $point" } ?: "$point")

    override fun start() {
        target = node?.let { owner.walkGraph().node(it).position() + point } ?: point.copy()
        owner.view.spineObject.setAnimation(0, owner.walkAnimationName(), true)
    }

    override fun update(dt: Float) {
        val a = owner.view
        if (cycleEnd < 0) {
            val d = target - a.worldPositionXZ
            val len = d.length()
            val step = owner.moveSpeed() * dt
            val dir = if (d.x < 0) 1 else 2
            if (d.x != 0f && directions?.contains(dir) != false) a.direction = dir
            if (len > step) {
                a.worldPositionXZ = a.worldPositionXZ + d * (step / len)
                return
            }
            if (isExact) a.worldPositionXZ = target
            val e = a.spineObject.state.getCurrent(0)
            if (!waitForCycleEnd || e == null) return finish()
            cycleEnd = (floor(e.trackTime / e.animationEnd) + 1) * e.animationEnd
        }
        if ((a.spineObject.state.getCurrent(0)?.trackTime ?: cycleEnd) >= cycleEnd) finish()
    }
}
