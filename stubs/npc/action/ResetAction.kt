// Stand-in for the engine's reset action: the actor goes back to standing idle.
package npc.action

class ResetAction : BaseAction() {
    override fun start() {
        owner.playAnimation(0, "idle", true)
        finish()
    }
}
