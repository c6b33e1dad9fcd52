package street.creature

import stage.CreatureContext
import world.World
import landscape.LandscapeView

/** What a village creature is made with: the landscape view it shows in and the village world. */
class StreetCreatureContext(landscapeView: LandscapeView, private val world: World) : CreatureContext(landscapeView) {
    fun world() = world
}
