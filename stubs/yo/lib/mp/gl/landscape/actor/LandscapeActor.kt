// Stand-in for the landscape's actor: an actor of the village world that can be locked against other scripts.
package yo.lib.mp.gl.landscape.actor

import scene.Actor
import world.World

open class LandscapeActor(val world: World, name: String) : Actor(name) {
    private var locked = false

    fun isLocked() = locked

    fun setLocked(value: Boolean) {
        locked = value
    }
}
