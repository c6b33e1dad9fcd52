// Stand-in for the landscape view and its context: the stage it is shown on, its width, and the sound manager (none when sound is off).
package yo.lib.mp.gl.landscape

import sound.SoundManager
import stage.Stage

class LandscapeContext(var sound: SoundManager?) {
    fun soundManager() = sound
    fun sounds() = checkNotNull(sound)
}

class LandscapeView(val stage: Stage, private val context: LandscapeContext) {
    fun context() = context
    fun viewWidth() = stage.width
}
