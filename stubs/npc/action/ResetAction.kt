// Stand-in for the engine's reset action: the actor goes back to standing idle.
package npc.action

class ResetAction : BaseAction() {
    override fun start() {
        owner.actor.spineObject.setAnimation(0, "idle", true)
        finish()
    }
}
