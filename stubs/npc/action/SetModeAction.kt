// Stand-in for the engine's mode action: switches the owner between walking and running.
package npc.action

class SetModeAction(private val mode: String) : BaseAction() {
    override val key get() = "mode $mode"

    override fun start() {
        owner.moveMode = mode
        finish()
    }
}
