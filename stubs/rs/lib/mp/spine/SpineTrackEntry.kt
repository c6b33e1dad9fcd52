// Stand-in for the skeleton-animation runtime's track entry: one animation playing on one track.
package rs.lib.mp.spine

class SpineTrackEntry(val track: Int, val animationName: String, var loop: Boolean) {
    /** Seconds played, scaled by the time scale. */
    @get:JvmName("trackTime_") var trackTime = 0f
    var timeScale = 1f
    var alpha = 1f
    var mixDuration = 0f
    /** Seconds to wait before this queued entry starts. */
    var delay = 0f
    /** Played backwards, as getting up is sitting down reversed. */
    var reverse = false
    /** Hears the events keyed in the skeleton's data as the track passes them. */
    var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null
    private val onComplete = ArrayList<() -> Unit>()
    private var completed = false

    /** Every animation has one placeholder length: there is no skeleton data to read it from. */
    val animationEnd: Float
        get() = PLACEHOLDER_LENGTH
    @get:JvmName("trackDuration_") val trackDuration get() = animationEnd
    @get:JvmName("trackRemainingTime_") val trackRemainingTime get() = (animationEnd - trackTime).coerceAtLeast(0f)

    @get:JvmName("completeValue")
    val isComplete: Boolean
        get() = trackTime >= animationEnd

    fun isComplete() = isComplete
    fun getTrackTime() = trackTime
    fun getTrackDuration() = trackDuration
    fun getTrackRemainingTime() = trackRemainingTime

    fun runOnComplete(f: () -> Unit) { onComplete.add(f) }
    fun removeListener() { listener = null }

    /** Calls the completion callbacks once, as the entry first plays through. */
    internal fun checkComplete() {
        if (completed || !isComplete) return
        completed = true
        for (f in onComplete.toList()) f()
    }

    /** Position within the current loop, 0..1. */
    fun progress(): Float = if (loop) (trackTime % animationEnd) / animationEnd else (trackTime / animationEnd).coerceAtMost(1f)

    companion object {
        const val PLACEHOLDER_LENGTH = 2f
    }
}
