// Stand-in for the engine's wait action: does nothing for a number of milliseconds.
package npc.action

open class WaitAction(private val ms: Int) : BaseAction() {
    private var left = 0f

    override val key get() = "wait ${ms / 1000f} s"

    override fun start() {
        left = ms.toFloat()
        if (left <= 0) finish()
    }

    override fun update(dt: Float) {
        left -= dt * 1000f
        if (left <= 0) finish()
    }
}
