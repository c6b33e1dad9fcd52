// Stand-in for the skeleton-animation runtime's track entry: one animation playing on one track.
package rs.lib.mp.spine

class SpineTrackEntry(val track: Int, val animationName: String, var loop: Boolean) {
    /** Seconds played, scaled by the time scale. */
    var trackTime = 0f
    var timeScale = 1f
    var alpha = 1f
    var mixDuration = 0f
    /** Seconds to wait before this queued entry starts. */
    var delay = 0f

    /** Every animation has one placeholder length: there is no skeleton data to read it from. */
    val animationEnd: Float
        get() = PLACEHOLDER_LENGTH

    val isComplete: Boolean
        get() = trackTime >= animationEnd

    /** Position within the current loop, 0..1. */
    fun progress(): Float = if (loop) (trackTime % animationEnd) / animationEnd else (trackTime / animationEnd).coerceAtMost(1f)

    companion object {
        const val PLACEHOLDER_LENGTH = 2f
    }
}
