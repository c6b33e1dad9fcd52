// Stand-in for sound playback: a sound file, the pool that loads it, and playing it, reported through the trace.
package core.audio

import stage.Trace

class Sound(val path: String) {
    fun play(volume: Float = 1f) = Trace.print("sound $path")
}

class SoundPool {
    fun loadSound(path: String) = Sound(path)
}
