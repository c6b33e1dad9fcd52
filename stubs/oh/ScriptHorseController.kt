// Stand-in for the village horse's script controller: takes a ride request and reports when the ride begins and ends.
package oh

import rs.lib.mp.gl.actor.ActorScriptController
import scene.Actor
import stage.Trace

class ScriptHorseController(horse: Actor) : ActorScriptController(horse) {
    private var rideRequested = false
    /** The host's side of a ride: told true when the horse asks for grandpa, false when the ride ends. */
    var onRide: ((Boolean) -> Unit)? = null

    fun isRideRequested() = rideRequested

    fun setRideRequested(value: Boolean) {
        rideRequested = value
        if (value) Trace.print("horse: ride requested")
        onRide?.invoke(value)
    }

    fun finishRide() {
        rideRequested = false
        Trace.print("horse: ride finished")
    }
}
