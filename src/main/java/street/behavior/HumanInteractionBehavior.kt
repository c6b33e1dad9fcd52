/*
 * Keeps an actor beside a human, asking every 10 to 19 seconds whether an interaction can start,
 * and finishes once 30 seconds have elapsed. Requests go out on the event bus. An
 * interaction_response received while the behavior is active supplies the code and sender that
 * start an InteractionAction.
 */
package street.behavior

import character.ActorHelper
import character.Human
import events.EventBus
import interaction.InteractionAction
import npc.action.WaitAction
import scene.Actor

class HumanInteractionBehavior(actor: Actor, private val human: Human) : ActorBehavior(actor) {
    private var responseCode = 0

    private var responseSender: ActorHelper? = null

    init {
        isInterruptible = false
    }

    private fun waitRandomTime() {
        val dt = (random().nextInt(10, 20) * 1000L).toInt()
        addAction(WaitAction(dt))
    }

    fun getHuman(): Human {
        return human
    }

    private fun requestInteraction(): Boolean {
        responseCode = 0
        // responseCode is checked right after dispatch, so only a reply delivered during dispatch
        // counts; a code of 1 with no sender fails checkNotNull.
        eventBus().dispatch(EventBus.Event("interaction_request", this, eventTarget()))
        if (responseCode == 1) {
            startSubBehavior(InteractionAction(this, checkNotNull(responseSender), human))
        }
        // This is also true when a sub-behavior was already running, which keeps onQueueEmpty from
        // queuing another wait.
        return subBehavior() != null
    }

    override fun onEvent(e: EventBus.Event) {
        world().context().sounds().play()
        super.onEvent(e)
        if (e.type == "interaction_response") {
            responseCode = e.code
            responseSender = e.sender
        }
    }

    override fun onIdle() {
        waitRandomTime()
    }

    override fun onQueueEmpty() {
        if (elapsedSeconds() >= 30) {
            finish()
            return
        }
        if (requestInteraction()) {
            return
        }
        waitRandomTime()
    }

    override fun onActivate() {
        eventBus().subscribe("interaction_response", this)
    }

    override fun onDeactivate() {
        eventBus().unsubscribe("interaction_response", this)
    }

    override fun onStart() {
        setDirection(actor.direction)
        actor.isVisible = true
    }
}
