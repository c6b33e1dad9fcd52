// Stand-in for the village's flag prop: a landscape actor waving its flag.
package character

import world.World
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class Flag(world: World) : LandscapeActor(world, "flag") {
    init {
        spineObject.setAnimation(0, "flag", true)
    }
}
