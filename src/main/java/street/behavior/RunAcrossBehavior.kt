package street.behavior

import character.ActorHelper
import geom.Vec2
import npc.action.MoveAction
import npc.action.SetModeAction
import npc.action.WaitAction
import scene.Actor

class RunAcrossBehavior(actor: Actor, private val runDirection: Int) : ActorBehavior(actor) {
    /**
     * Nothing is queued once the run has been used up.
     */
    override fun onQueueEmpty() {}

    override fun onStart() {
        clearActions()
        val y0 = Vec2(0f, 0f)
        val y = nodes().node(24).position()
        actor.worldZ = y.toArray()[1]
        // The actor starts 40 units left of the container origin, converted to local X.
        val x = container().globalToLocal(y0, y0).toArray()[0]
        actor.screenX = x - 40
        setDirection(2)
        setIdle()
        // runDirection is passed as the wait duration before the run starts.
        addAction(WaitAction(runDirection))
        addAction(SetModeAction("run"))
        addAction(MoveAction(22, MoveAction.MoveState.MOVE))
        super.onStart()
        inertia = ActorHelper.Inertia.NO_INERTIA
        actor.isVisible = true
    }

}
