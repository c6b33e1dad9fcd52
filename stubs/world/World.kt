// Stand-in for the village world: its landscape context, its event bus, its random source and the depth at which sounds play at full volume.
package world

import events.EventBus
import kotlin.random.Random
import landscape.LandscapeContext

open class World(
    private val context: LandscapeContext,
    val eventBus: EventBus = EventBus(),
    /** NaN: sounds don't fade with depth. */
    val baseZ: Float = Float.NaN,
    val random: Random = Random.Default
) {
    fun context() = context
}
