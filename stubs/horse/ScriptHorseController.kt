// Stand-in for the village horse's script controller: takes a ride request and reports when the ride begins and ends.
package horse

import rs.lib.mp.gl.actor.ActorScriptController
import scene.Actor
import stage.Trace

class ScriptHorseController(horse: Actor) : ActorScriptController(horse) {
    private var rideRequested = false
    /** The host's side of a ride: told true when the horse asks for grandpa, false when the ride ends. */
    var onRide: ((Boolean) -> Unit)? = null

    fun isRideRequested() = rideRequested

    /** A request brings the horse to the house; it takes grandpa for a ride of [RIDE_MS]. */
    fun setRideRequested(value: Boolean) {
        rideRequested = value
        if (!value) return
        Trace.print("horse: comes for grandpa")
        val ticker = actor.stage?.ticker ?: return
        ticker.runLater({
            if (!rideRequested) return@runLater
            Trace.print("horse: grandpa rides")
            onRide?.invoke(true)
            ticker.runLater({
                if (!rideRequested) return@runLater
                finishRide()
                onRide?.invoke(false)
            }, RIDE_MS)
        }, ARRIVE_MS)
    }

    private companion object {
        const val ARRIVE_MS = 5000L
        const val RIDE_MS = 60000L
    }

    fun finishRide() {
        rideRequested = false
        Trace.print("horse: ride finished")
    }
}
