/*
 * Runs a sunbathing scene on the same action-queue model as the other grandpa scenes.
 * `buildActions` picks one of three start offsets, places the actor there or walks it there, then
 * queues the start animation. `chooseNextAction` then picks the next animation by weighted chance,
 * keeping the actor lying once it is lying. The scene switches to the end-and-leave sequence once
 * a "rain" event has arrived or idle time passes 120. The rain flag and a fixed speed scale are
 * the only state this class keeps.
 */
package app.grandpa

import script.TrackActions
import events.EventBus
import npc.action.EndAction
import npc.action.MoveAction
import npc.action.PauseAction
import npc.action.PlayAnimationAction
import npc.action.RouteToNodeAction
import util.WeightedPicker
import geom.Vec2
import scene.Actor

class SunbatheBehavior(
    controller: VillageActorController,
    actor: Actor,
    flags: Int = 0,
) : GrandpaScene("grandpa_sunbathe", controller, actor, flags), EventBus.EventListener {
    companion object {
    }

    /**
     * Set by `onRainEvent`, never cleared, and checked on every `chooseNextAction`.
     */
    private var isRaining: Boolean = false
    /**
     * Scale is fixed at construction and applied to every sunbathe animation, e.g. a speed factor of
     * 1.5 gives 0.5.
     */
    private val speedScale = 0.75f / getSpeed()
    /**
     * Indexes: 0 start, 1 end, 2 idle, 3 idle2, 4 idle_stomach, 5 rotation, 6 rotation2.
     */
    private val animNames = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2",
    )


    override fun mapWalkAnim(walkAnim: String, fw: Boolean): String? {
        return if (walkAnim == animNames[1]) {
            if (fw) "rotation/0" else null
        } else {
            super.mapWalkAnim(walkAnim, fw)
        }
    }

    override fun chooseNextAction() {
        // The actor counts as lying when track 0 plays idle_stomach or rotation.
        val lyingAnims = listOf(animNames[4], animNames[5])
        val animation = currentAnimations()
        val isAtLying = lyingAnims.contains(animation[0])
        // The limit is 2 × 60 = 120. From lying, rotation2 plays before the end animation and the
        // route to node 2.
        if (isRaining || idleTime() > 2 * 60) {
            if (isAtLying) {
                addAction(PlayAnimationAction(animNames[6]))
            }
            addAction(PlayAnimationAction(animNames[1]))
            addAction(RouteToNodeAction(2))
            addAction(PauseAction())
            addAction(TrackActions.ClearTracks())
            addAction(EndAction())
            return
        }
        if (isAtLying) {
            // With weights 3:1, the actor stays on its stomach 75% of the time and plays rotation2
            // 25% of the time.
            val picker = WeightedPicker(arrayOf(Pair(3f, 0), Pair(1f, 1)))
            val index = picker.pick()
            if (index == 0) {
                addAction(PlayAnimationAction(animNames[4]))
            } else {
                addAction(PlayAnimationAction(animNames[6]))
            }
            return
        }
        // With weights 2:2:1, the picks are idle 40%, idle2 40% and rotation 20%. Rotation makes
        // the next choice take the lying branch.
        val picker = WeightedPicker(arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2)))
        when (picker.pick()) {
            0 -> {
                addAction(PlayAnimationAction(animNames[2]))
            }

            1 -> {
                addAction(PlayAnimationAction(animNames[3]))
            }

            else -> {
                addAction(PlayAnimationAction(animNames[5]))
            }
        }

    }

    override fun onAttach() {
        super.onAttach()
        eventBus().subscribe(this)
    }

    override fun isAnimBlocked(baseAnim: String): Boolean {
        // Stomach and both rotations are never blocked; every other animation goes to the parent.
        if (!listOf(animNames[4], animNames[5], animNames[6]).contains(baseAnim)) return super.isAnimBlocked(baseAnim)
        return false
    }

    override fun buildActions() {
        val alpha = (0.4f + 0.2f * random().nextFloat())
        var startVec: Vec2
        var startNode = 0
        when (random().nextInt(3)) {
            0 -> {
                // This adds the positions of node 0 and node 2, then scales the sum. For example,
                // (10,0) + (90,40) with `alpha` 0.5 gives (50,20).
                startVec = (nodes().node(0).position() + nodes().node(2).position()) * alpha
            }

            1 -> {
                startNode = 1
                startVec = (nodes().node(1).position() + nodes().node(3).position()) * alpha
            }

            else -> {
                // The fixed offset keeps start node 0; for example, `alpha` 0.5 gives (25,100).
                startVec = Vec2(alpha * 50f, 100f)
            }
        }

        addAction(IntroAction())
        addAction(PrepareAction())
        // With start flag 1 the actor is placed directly at the start; otherwise it walks there, via node
        // 3 when starting from node 1.
        if (hasFlag(1)) {
            val startPos = nodes().node(startNode).position() + startVec
            grandpa.worldX = startPos.toArray()[0]
            grandpa.worldZ = startPos.toArray()[1]
            // `jumpToNode(2)` runs only for start node 0; start node 1 gets only the position.
            if (startNode == 0) {
                jumpToNode(2)
            }
        } else {
            addAction(PauseAction())
            addAction(TrackActions.SetTrack(0))
            if (startNode == 1) {
                addAction(MoveAction(3, MoveAction.MoveState.MOVE))
            }
            addAction(MoveAction(startNode, MoveAction.MoveState.MOVE_OFFSET).also {
                it.setOffset(startVec.copy())
            })
        }
        // Queued in both branches, so the start animation follows either the placement or the
        // walk.
        addAction(PlayAnimationAction(animNames[0]))
        super.buildActions()
        eventBus().listen("rain", this)
    }

    override fun onEvent(e: Any?) {
        // Any event that is not an `EventBus.Event` throws `ClassCastException` here.
        onRainEvent(e as EventBus.Event)
    }

    override fun animSpeed(trackIndex: Int, animation: String): Float {
        // Any name in `animNames` gets `speedScale`; other names fall through to the parent's
        // speed.
        return animNames.firstOrNull { p -> p == animation }?.let { speedScale } ?: super.animSpeed(
            trackIndex,
            animation
        )
    }

    fun onRainEvent(e: EventBus.Event) {
        // Only the name "rain" sets the flag; other events are ignored.
        if (e.name == "rain") {
            isRaining = true
        }
    }

}
