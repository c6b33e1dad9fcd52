// Stand-in for the engine's end action: finishes the script that runs it.
package npc.action

class EndAction : BaseAction() {
    override fun start() {
        finish()
        owner.finish()
    }
}
