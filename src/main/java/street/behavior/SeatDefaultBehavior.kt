/*
 * Plays the default seat animation on start, then queues a Wait(0) and a random pause of 0 to 999
 * ms each time the queue empties.
 */
package street.behavior

import kotlin.random.Random
import npc.action.PlayAnimationAction
import npc.action.WaitAction
import scene.Actor

class SeatDefaultBehavior(actor: Actor) : ActorBehavior(actor) {
    override fun onQueueEmpty() {
        addAction(ActorBehavior.Wait(0))
        addAction(WaitAction(Random.nextInt(1000)))
    }

    override fun onStart() {
        clearActions()
        addAction(PlayAnimationAction("idle/seat_default"))
        super.onStart()
    }

}
