// Stand-in for the GL stage's ticker: calls its listeners with the elapsed milliseconds of each frame.
package stage

class Ticker {
    private val listeners = ArrayList<(Long) -> Unit>()
    var time = 0L
        private set

    fun add(listener: (Long) -> Unit) { listeners.add(listener) }
    fun remove(listener: (Long) -> Unit) { listeners.remove(listener) }

    /** Advances simulated time by [dt] ms; listeners added or removed meanwhile take effect next frame. */
    fun tick(dt: Long) {
        time += dt
        Trace.time = time
        for (l in listeners.toList()) if (l in listeners) l(dt)
    }

    /** Calls [f] once, on the next frame. */
    fun post(f: () -> Unit) = runLater(f, 0)

    /** Calls [f] once, [ms] milliseconds of ticker time from now. */
    fun runLater(f: () -> Unit, ms: Long) {
        val due = time + ms
        lateinit var l: (Long) -> Unit
        l = { if (time >= due) { remove(l); f() } }
        add(l)
    }

    /** Runs [ms] simulated milliseconds in frames of [step] ms, or until [until] holds. */
    fun run(ms: Long, step: Long = 50, until: () -> Boolean = { false }) {
        var left = ms
        while (left > 0 && !until()) { tick(step); left -= step }
    }
}
