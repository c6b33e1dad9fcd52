/*
 * Places the actor at node 24's depth, 40 units left of the container's local origin on screen. It
 * then waits for runDirection, passed as the WaitAction argument, switches to run mode and moves
 * toward node 22 with inertia off.
 */
package street.behavior

import character.ActorHelper
import geom.Vec2
import npc.action.MoveAction
import npc.action.SetModeAction
import npc.action.WaitAction
import scene.Actor

class RunAcrossBehavior(actor: Actor, private val runDirection: Int) : ActorBehavior(actor) {
    override fun onQueueEmpty() {}

    override fun onStart() {
        clearActions()
        val origin = Vec2(0f, 0f)
        val nodePosition = nodes().node(24).position()
        actor.worldZ = nodePosition.toArray()[1]
        val x = container().globalToLocal(origin, origin).toArray()[0]
        actor.screenX = x - 40
        setDirection(2)
        setIdle()
        addAction(WaitAction(runDirection))
        addAction(SetModeAction("run"))
        addAction(MoveAction(22, MoveAction.MoveState.MOVE))
        super.onStart()
        inertia = ActorHelper.Inertia.NO_INERTIA
        actor.isVisible = true
    }

}
