// Stand-in for the engine's interaction of an actor with a human: both play their interaction animation; it ends when the actor's has played through.
package interaction

import character.ActorHelper
import character.Human
import script.Script
import stage.Trace

class InteractionAction(private val helper: ActorHelper, private val responder: ActorHelper, private val human: Human) : Script() {
    override fun doStart() {
        Trace.print("interaction of ${helper.view.name} with $human started")
        helper.view.spineObject.setAnimation(0, "interaction/${human.name.lowercase()}", false)
        responder.view.spineObject.setAnimation(0, "interaction/${helper.view.name}", false)
    }

    override fun doTick(dt: Long) {
        if (helper.view.spineObject.state.getCurrent(0)?.isComplete != false) finish()
    }

    override fun doFinish() {
        Trace.print("interaction of ${helper.view.name} with $human finished")
    }
}
