// Stand-in for the engine's creature: an actor of the landscape, made from a creature context that names its landscape view.
package stage

import scene.Actor
import landscape.LandscapeView

open class CreatureContext(val landscapeView: LandscapeView)

open class Creature(context: CreatureContext) : Actor("creature") {
    init {
        landscapeView = context.landscapeView
    }
}
