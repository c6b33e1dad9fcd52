// Stand-in for the engine's skeleton action: plays animations on the owner's actor and ends when its track completes.
package npc.action

import rs.lib.mp.spine.SpineTrackEntry

open class SpineAction : BaseAction() {
    protected var entry: SpineTrackEntry? = null

    fun playAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
        owner.playAnimation(track, name, loop).also { entry = it }

    fun queueAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
        owner.queueAnimation(track, name, loop).also { entry = it }

    /** Finishes once the entry on [track] has played through, its queue included. */
    fun runOnTrack(track: Int, dt: Float, onComplete: (() -> Unit)? = null) {
        val state = owner.view.spineObject.state
        val e = state.getCurrent(track)
        if (e == null || e.isComplete && !state.hasQueued(track)) {
            onComplete?.invoke()
            finish()
        }
    }

    fun advanceTrack(track: Int, dt: Float, onComplete: (() -> Unit)? = null) = runOnTrack(track, dt, onComplete)
    fun playOnTrack(track: Int, dt: Float, onComplete: (() -> Unit)? = null) = runOnTrack(track, dt, onComplete)
    fun updateTrack(track: Int, dt: Float, onComplete: (() -> Unit)? = null) = runOnTrack(track, dt, onComplete)
    fun finishWhenTrackEnds(track: Int, dt: Float) = runOnTrack(track, dt)
    fun updateWithTrack(track: Int, dt: Float) = runOnTrack(track, dt)
}
