// Stand-in for the engine's toggle action: switches the owner to its other gait, running (true), or back to walking (false).
package npc.action

class ToggleAction(private val on: Boolean) : BaseAction() {
    override fun getName() = "toggle " + if (on) "on" else "off"

    override fun start() {
        owner.moveMode = if (on) "run" else "walk"
        finish()
    }
}
