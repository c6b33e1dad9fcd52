// Stand-in for the host's sound manager: there are no sound files, so each sound is only reported, with its volume and pan.
package sound

import stage.Trace

class SoundManager {
    fun playSound(name: String, volume: Float, pan: Float) {
        Trace.print("sound %s volume %.2f pan %.2f".format(name, volume, pan))
    }

    /** Plays the host's interaction cue. */
    fun play() = playSound("interaction", 1f, 0f)
}
