// Stand-in for the engine's finish action: ends at once, so the action it replaces is over.
package npc.action

open class FinishAction : BaseAction() {
    override fun start() = finish()
}

class DoneAction : FinishAction()

class ExitAction(val animated: Boolean) : FinishAction()
