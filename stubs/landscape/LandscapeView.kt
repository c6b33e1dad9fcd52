// Stand-in for the host's landscape view: the stage, the village's content container, its context, roads and light.
package landscape

import village.GameWorld
import village.Location
import village.VillageLandscape
import scene.Container
import geom.Vec2
import lighting.LightModel
import scene.Actor
import stage.Stage
import world.WalkGraph

class LandscapeView(private val stage: Stage, private val context: LandscapeContext, val village: VillageLandscape) {
    /** A view of a village of its own. */
    constructor(stage: Stage, context: LandscapeContext) : this(stage, context, VillageLandscape(GameWorld(Container(), context), Location()))

    private val content = village.getWorld().getContainer().also { stage.addChild(it) }
    /** The light of the hour: dim at night. */
    private val light get() = LightModel(if (context.dayState.isNight()) 0.3f else 1f)
    var isDisposed = false

    /** The sled that grandpa and the pig ride: there from the start, hidden until a scene shows it. */
    val spineActor = Actor("sled").also { it.landscapeView = this; it.isVisible = false; content.addChild(it) }
    val variantPicker = VariantPicker()
    val variantIds = listOf(24, 5, 1, 21, 22)

    fun getLandscape() = village
    fun getLandscapeContext() = context
    fun context() = context
    fun viewWidth() = stage.width
    fun getStage() = stage
    fun getContainer() = content
    fun getContentContainer() = content
    fun getLightModel() = light
    fun lightModel() = light
    fun getEnvironment() = light
    fun getRoads() = Roads(village.getWorld().walkGraph)
    fun getScreen() = Screen(stage.width)

    class Screen(width: Float) {
        val size = Size(width)
    }

    class Size(private val width: Float) {
        fun getWidth() = width
    }

    class VariantPicker {
        fun pick(ids: List<Int>) = ids.random()
    }

    /** The road: a path through walk-graph nodes. */
    class Roads(private val graph: WalkGraph) {
        fun buildPath(ids: List<Int>) = RoadPath(graph, ids)
    }

    /** The walk-graph nodes a road passes, in order. */
    class RoadPath(graph: WalkGraph, val ids: List<Int>) {
        val walkGraph = graph.road(ids)
    }
}
