// Stand-in for the engine's turning: an action that turns an actor round to face a direction.
package character

import npc.action.SpineAction

object Turning {
    /** Plays the turn animation, then faces [direction]; ends at once when the actor faces it already. */
    class Turn(private val direction: Int) : SpineAction() {
        override fun getName() = "turn to ${if (direction == 1) "left" else "right"}"

        override fun start() {
            if (owner.view.direction == direction) finish() else playAnimation(0, "turn", false)
        }

        override fun update(dt: Float) {
            runOnTrack(0, dt) { owner.view.direction = direction }
        }
    }
}
