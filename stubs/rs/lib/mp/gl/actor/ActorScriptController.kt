// Stand-in for the engine's actor script controller: runs one script at a time on its actor's stage ticker.
package rs.lib.mp.gl.actor

import script.Script
import scene.Actor

open class ActorScriptController(val actor: Actor) {
    var activeScript: Script? = null
    var isStarted = false
        private set
    var isDisposed = false
        private set

    fun start() {
        isStarted = true
        doStart()
    }

    fun dispose() {
        doDispose()
        isDisposed = true
    }

    protected open fun doStart() {}

    protected open fun doDispose() {
        activeScript?.cancel()
        activeScript = null
    }

    /** Cancels the running script, then starts [script] on the actor's ticker; [listener] hears when it finishes. */
    fun runScript(script: Script, listener: Script.ScriptListener?) {
        activeScript?.let { if (it !== script) it.cancel() }
        activeScript = script
        script.listener = listener
        if (script.ticker == null) script.setTicker(actor.stage?.ticker)
        script.start()
    }
}
