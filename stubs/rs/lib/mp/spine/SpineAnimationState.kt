// Stand-in for the skeleton-animation runtime's animation state: tracks of current and queued entries that advance with time.
package rs.lib.mp.spine

import stage.Trace

class SpineAnimationState(private val owner: String) {
    private val current = HashMap<Int, SpineTrackEntry>()
    private val queued = HashMap<Int, ArrayDeque<SpineTrackEntry>>()
    var defaultMix = 0f
    var timeScale = 1f
    /** The time scale a new entry gets from its track and animation; the actor's script may set it. */
    var entryTimeScale: (Int, String) -> Float = { _, _ -> 1f }
    /** The mix time from one animation to the next; the actor's script may set it. */
    var mixFor: (String, String) -> Float = { _, _ -> defaultMix }
    /** The skeleton data's event keys: for an animation, each event's name at its time in seconds. */
    val eventKeys = HashMap<String, List<Pair<Float, String>>>()

    fun getCurrent(track: Int): SpineTrackEntry? = current[track]

    fun hasQueued(track: Int) = queued[track]?.isNotEmpty() == true
    operator fun get(track: Int) = getCurrent(track)

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val e = SpineTrackEntry(track, name, loop)
        e.timeScale = entryTimeScale(track, name)
        e.mixDuration = mixFor(current[track]?.animationName ?: "", name)
        current[track] = e
        queued.remove(track)
        Trace.print("$owner: animation $name on track $track${describe(e)}")
        return e
    }

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        if (current[track] == null) return setAnimation(track, name, loop).also { it.delay = delay }
        val e = SpineTrackEntry(track, name, loop)
        e.timeScale = entryTimeScale(track, name)
        e.mixDuration = mixFor((queued[track]?.lastOrNull() ?: current[track])?.animationName ?: "", name)
        e.delay = delay
        queued.getOrPut(track) { ArrayDeque() }.addLast(e)
        Trace.print("$owner: queued animation $name on track $track${describe(e)}")
        return e
    }

    private fun describe(e: SpineTrackEntry) =
        (if (e.loop) " (loop)" else "") + (if (e.timeScale != 1f) " x%.2f".format(e.timeScale) else "")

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
            val from = e.trackTime
            e.trackTime += dt * e.timeScale * timeScale
            // Each key the track passes reaches the entry's listener as an event (type 5).
            for ((time, name) in eventKeys[e.animationName].orEmpty()) if (time >= from && time < e.trackTime) e.listener?.invoke(this, 5, e, name)
            e.checkComplete()
            // A completion callback that set a new animation leaves that one to play.
            if (current[track] !== e) continue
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
