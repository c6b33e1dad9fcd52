/*
 * On start it only hands over to a FlagsBehavior for the same owner, with flipping set and inertia
 * off from construction.
 */
package street.behavior

import character.ActorHelper
import scene.Actor

class FlagsStartBehavior(actor: Actor) : ActorBehavior(actor) {
    init {
        setFlipped(true)
        inertia = ActorHelper.Inertia.NO_INERTIA
    }

    override fun onQueueEmpty() {}

    override fun onStart() {
        playWithCallback(FlagsBehavior(owner()))
    }

}
