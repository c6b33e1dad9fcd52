// Stand-in for the engine's timed action: runs for a number of milliseconds, then finishes.
package npc.action

open class TimedAction(private val ms: Int) : BaseAction() {
    private var elapsed = 0f

    override fun update(dt: Float) {
        elapsed += dt * 1000f
        if (elapsed >= ms) finish()
    }
}
