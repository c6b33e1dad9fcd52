// Stand-in for the engine's timed script: finishes after its duration in milliseconds of ticker time.
package script

import stage.Trace

class TimedScript(private val duration: Int) : Script() {
    private var elapsed = 0L

    fun getDuration() = duration

    override fun doStart() {
        Trace.print("timer started: ${duration / 1000f} s")
    }

    override fun doTick(dt: Long) {
        elapsed += dt
        if (elapsed >= duration) finish()
    }

    override fun doFinish() {
        Trace.print("timer finished")
    }
}
