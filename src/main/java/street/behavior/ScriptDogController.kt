package street.behavior

import rs.lib.mp.gl.actor.ActorScriptController
import scene.Actor

/** The dog's script controller: mode 3 is grandpa's stick game, run by [DogBehavior]. */
class ScriptDogController(dog: Actor) : ActorScriptController(dog) {
    var mode = 0
        private set

    fun getBehavior() = activeScript

    fun setMode(mode: Int) {
        this.mode = mode
        if (mode == 3 && activeScript !is DogBehavior) runScript(DogBehavior(actor), null)
    }
}
