/*
 * Loops while music_play is active, waiting 0 to 5000 ms inclusive each round, and queues
 * EndAction as soon as the music stops.
 */
package street.behavior

import kotlin.random.nextInt
import npc.action.EndAction
import npc.action.WaitAction
import scene.Actor

class MusicWaitBehavior(actor: Actor) : ActorBehavior(actor) {
    init {
        isInterruptible = false
    }

    override fun onQueueEmpty() {
        if (eventBus().isActive("music_play")) {
            addAction(WaitAction(random().nextInt(IntRange(0, 5000))))
            addAction(ActorBehavior.Wait(0))
        } else {
            addAction(EndAction())
        }
    }
}
