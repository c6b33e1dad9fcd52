// Stand-in for the engine's track actions: the actor's look (head tracking) mode, its facing, and clearing its skeleton tracks.
package script

import npc.action.BaseAction
import stage.Trace

object TrackActions {
    /** How the head looks about. */
    enum class Mode { RANDOM_FORWARD, RANDOM, TARGET }

    /** Sets the look mode by number: 0 ahead, 1 about. */
    open class SetTrack(val track: Int) : BaseAction() {
        override val key get() = "look mode $track"
        override fun start() = finish()
    }

    class Track(track: Int) : SetTrack(track)

    /** Turns the actor to [direction]: 1 faces left, 2 faces right. */
    open class SetTrackMode(val direction: Int) : BaseAction() {
        override val key get() = "face $direction"
        override fun start() {
            owner.view.direction = direction
            finish()
        }
    }

    class PlayTrack(direction: Int) : SetTrackMode(direction)

    /** Empties every skeleton track, leaving the setup pose. */
    class ClearTracks : BaseAction() {
        override fun start() {
            owner.view.spineObject.state.clearTracks()
            Trace.print("${owner.view.name}: tracks cleared")
            finish()
        }
    }
}
