/*
 * Runs the sledding scene: the grandpa actor, paired with a pig and a sled, starts on the road
 * just off one side of the screen and travels to the node at the far end. init sets the start
 * picker to the road path through nodes 24, 5, 0, 23, 1, 21, 22, and the two ends of that path are
 * the seatPoints. onEnter shows the landscape's sled spine and queues its idle and wave
 * animations. onAttach loads the pig/sled pair that startAnimation in initialize then uses. The
 * one walk animation, "sled/walk", replaces every walk, and its speed comes from walkSpeed and
 * speedScale.
 */
package app.grandpa

import color.ColorTransforms
import emotion.Mood
import geom.Vec2
import npc.action.EndAction
import npc.action.RouteToNodeAction
import rs.lib.mp.spine.SpineObject
import scene.Actor

class SledScene(controller: VillageActorController, actor: Actor, private val mood: Mood, flags: Int = 0) :
    GrandpaScene("grandpa_pig_sledding", controller, actor, flags) {
    companion object {
    }

    private val speedScale: Float = 1 / speedBase
    private val sledAnims = arrayOf<String>("sled/walk")
    /**
     * These are the first and last nodes of the path built in init; type 0 heads for 22 and type 1
     * heads for 24.
     */
    private val seatPoints: Array<Int> = arrayOf(24, 22)

    private val spine: SpineObject
        get() = landscape.spineActor.getSpineObject()

    override fun onEnter() {
        super.onEnter()
        val sledActor = landscape.spineActor
        sledActor.onReady({
            if (landscape.isDisposed) return@onReady
            landscape.getContentContainer().addChild(sledActor)
            landscape.spineActor.visible = true
            spine.playing = true
            // Three idle plays, then a wave, then idle again. Only the first call passes false as
            // its fourth argument, and only the last passes true as its third.
            for (i in 0 until 3) {
                spine.setAnimation(0, "sled/idle", false, i > 0)
            }
            spine.setAnimation(0, "sled/wave", false, true)
            spine.setAnimation(0, "sled/idle", true, true)
        })
    }

    override fun getAnimationSpeed(name: String, time: Float): Float {
        // For example, a walkSpeed of 1.2 with a speedBase of 2 gives 0.6.
        if (name == sledAnims[0]) {
            return walkSpeed * speedScale
        }
        return super.getAnimationSpeed(name, time)
    }

    override fun addActions() {
        this.addAction(EndAction())
    }

    override fun onAttach() {
        super.onAttach()
        loadPair("pig", "sled")
    }

    override fun initialize() {
        this.addAction(IntroAction())
        this.addAction(SetupAction())
        // Type 0 starts at the screen's left edge, sets start flag 2 and heads for node 22. Type 1
        // starts at the right edge, sets flag 1 and heads for node 24.
        val startType = rng().nextInt(2)
        when (startType) {
            0 -> {
                val sledOffset = Vec2(0f, 0f)
                // Each of the five passes reads the position the previous pass left, snaps worldZ
                // to the nearest road point and sets screenX from the screen's left edge.
                repeat(5) {
                    val pos = Vec2(displayActor.worldX, displayActor.worldZ)
                    val roadPos = path.nearestPoint(pos)
                    displayActor.worldZ = roadPos.toArray()[1]
                    displayActor.screenX = local.globalToLocal(sledOffset).toArray()[0]
                }
                displayActor.worldX -= 35f
                this.setStartFlag(2)
                this.addAction(RouteToNodeAction(seatPoints.last(), Vec2(100, 0), true))
            }
            1 -> {
                val sledOffset = Vec2(village.getScreen().size.getWidth(), 0f)
                repeat(5) {
                    val pos = Vec2(displayActor.worldX, displayActor.worldZ)
                    val roadPos = path.nearestPoint(pos)
                    displayActor.worldZ = roadPos.toArray()[1]
                    displayActor.screenX = local.globalToLocal(sledOffset).toArray()[0]
                }
                displayActor.worldX += 35f
                this.setStartFlag(1)
                this.addAction(RouteToNodeAction(seatPoints.first(), Vec2(-100, 0), true))
            }
            else -> {
                throw Exception("Unknown start type: $startType")
            }
        }
        // The trailing "pig" is the one loaded together with the sled by loadPair in onAttach.
        startAnimation(
            "sled",
            "sled",
            1f,
            1f,
            0f,
            0f,
            0f,
            -5f,
            0f,
            0f,
            false,
            "pig"
        )
        this.spineObject.setSlotColorTransform("wite", ColorTransforms.create(1f))
        super.initialize()
        this.spineObject.setUseCulling(false)
    }


    override fun getWalkAnimation(angle: Float, away: Boolean): String {
        // Angle and direction are ignored; every walk uses "sled/walk".
        return sledAnims[0]
    }

    override fun getSpeedFor(track: Int, name: String): Float {
        // This same factor also scales "sled/walk" in getAnimationSpeed.
        if (sledAnims.contains(name)) {
            return speedScale
        }
        return super.getSpeedFor(track, name)
    }

    /**
     * Kotlin runs this init after the property initializers above it, so seatPoints already holds
     * 24 and 22, the ends of this path.
     */
    init {
        setStartPicker(landscape.getRoads().buildPath(listOf(24, 5, 0, 23, 1, 21, 22)))
    }

}
