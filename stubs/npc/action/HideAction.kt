// Stand-in for the engine's hide action: hides or shows the actor.
package npc.action

class HideAction(private val hidden: Boolean) : BaseAction() {
    override fun getName() = if (hidden) "hide" else "show"

    override fun start() {
        owner.view.isVisible = !hidden
        finish()
    }
}
