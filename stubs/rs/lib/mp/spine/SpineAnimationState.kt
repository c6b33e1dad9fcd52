// Stand-in for the skeleton-animation runtime's animation state: tracks of current and queued entries that advance with time.
package rs.lib.mp.spine

import stage.Trace

class SpineAnimationState(private val owner: String) {
    private val current = HashMap<Int, SpineTrackEntry>()
    private val queued = HashMap<Int, ArrayDeque<SpineTrackEntry>>()
    var defaultMix = 0f
    var timeScale = 1f

    fun getCurrent(track: Int): SpineTrackEntry? = current[track]

    operator fun get(track: Int) = getCurrent(track)

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val e = SpineTrackEntry(track, name, loop)
        e.mixDuration = defaultMix
        current[track] = e
        queued.remove(track)
        Trace.print("$owner: animation $name on track $track${if (loop) " (loop)" else ""}")
        return e
    }

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        if (current[track] == null) return setAnimation(track, name, loop).also { it.delay = delay }
        val e = SpineTrackEntry(track, name, loop)
        e.delay = delay
        queued.getOrPut(track) { ArrayDeque() }.addLast(e)
        Trace.print("$owner: queued animation $name on track $track")
        return e
    }

    fun clearTrack(track: Int) {
        current.remove(track)
        queued.remove(track)
    }

    fun clearTracks() {
        current.clear()
        queued.clear()
    }

    /** Advances every track by [dt] seconds; a completed entry gives way to the next queued one. */
    fun update(dt: Float) {
        for ((track, e) in current.toList()) {
            e.trackTime += dt * e.timeScale * timeScale
            val next = queued[track]?.firstOrNull() ?: continue
            val end = if (next.delay > 0) next.delay else e.animationEnd
            if (e.trackTime >= end) {
                queued[track]!!.removeFirst()
                current[track] = next
                Trace.print("$owner: animation ${next.animationName} on track $track")
            }
        }
    }
}
