package street.behavior

import character.Human
import rs.lib.mp.gl.actor.ActorScriptController
import script.Script
import scene.Actor
import stage.Trace

/**
 * The dog's script controller: it creates the behaviour of its mode on the dog's actor and runs it.
 * Modes: 0 none, 1 bench walk, 2 digging, 3 the stick game, 4 flags, 5 asking grandpa for
 * interaction, 6 waiting out the music, 7 running across, 8 sitting.
 */
class ScriptDogController(actor: Actor) : ActorScriptController(actor) {
    var mode = 0
        private set
    private var pendingMode = -1

    private val listener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            if (script !== activeScript) return
            mode = if (pendingMode >= 0) pendingMode else 0
            pendingMode = -1
            play()
        }
    }

    /** Switches to [mode]; while the running behaviour can't be interrupted, the switch waits for its end. */
    fun setMode(mode: Int) {
        val b = getBehavior()
        if (b != null && b.isRunning && !b.isInterruptible) {
            pendingMode = mode
            return
        }
        this.mode = mode
        if (isStarted) play()
    }

    fun getBehavior() = activeScript as? ActorBehavior

    override fun doStart() = play()

    private fun play() {
        Trace.print("dog controller: mode $mode")
        val b = when (mode) {
            1 -> BenchSitBehavior(actor)
            2 -> DiggingBehavior(actor)
            3 -> DogBehavior(actor)
            4 -> FlagsStartBehavior(actor)
            5 -> HumanInteractionBehavior(actor, Human.GRANDPA)
            6 -> MusicWaitBehavior(actor)
            // RunAcrossBehavior waits its run direction in ms before it runs (to the right: 2).
            7 -> RunAcrossBehavior(actor, 2)
            8 -> SeatDefaultBehavior(actor)
            else -> null
        }
        if (b != null) return runScript(b, listener)
        activeScript?.cancel()
        activeScript = null
    }
}
