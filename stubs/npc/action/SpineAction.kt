// Stand-in for the engine's skeleton action: plays animations on the owner's actor and ends when its track completes.
package npc.action

import rs.lib.mp.spine.SpineTrackEntry

open class SpineAction : BaseAction() {
    protected var entry: SpineTrackEntry? = null

    fun playAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry =
        owner.actor.spineObject.setAnimation(track, name, loop).also { entry = it }

    /** Finishes once the entry on [track] has played through. */
    fun runOnTrack(track: Int, dt: Float, onComplete: (() -> Unit)? = null) {
        val e = owner.actor.spineObject.state.getCurrent(track)
        if (e == null || e.isComplete) {
            onComplete?.invoke()
            finish()
        }
    }
}
