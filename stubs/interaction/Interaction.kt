// Stand-in for the engine's interactions: two actors doing something together until disposed.
package interaction

import stage.Trace

open class Interaction {
    enum class Mode { NONE }

    open fun dispose() {}
}

class ActorInteraction(val first: Any, val second: Any, val mode: Mode) : Interaction() {
    init {
        Trace.print("interaction begins")
    }

    override fun dispose() = Trace.print("interaction ends")
}
