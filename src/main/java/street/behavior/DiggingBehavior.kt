/*
 * Places the actor at node 1 on start and makes it visible, then repeatedly plays a digging
 * animation followed by a wait of 0 to 999 ms.
 */
package street.behavior

import kotlin.random.Random
import npc.action.PlayAnimationAction
import npc.action.WaitAction
import scene.Actor

class DiggingBehavior(actor: Actor) : ActorBehavior(actor) {
    override fun onQueueEmpty() {
        addAction(PlayAnimationAction("idle/digs", true))
        addAction(WaitAction(Random.nextInt(1000)))
    }

    override fun onStart() {
        super.onStart()
        val v = nodes().node(1).position()
        actor.worldX = v.toArray()[0]
        actor.worldZ = v.toArray()[1]
        actor.isVisible = true
    }

}
