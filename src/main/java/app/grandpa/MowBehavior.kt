/*
 * Runs a mowing scene for the actor, driven by a queue of actions that `addAction` fills.
 * `buildActions` queues the opening, which either places the actor on its start point or walks it
 * there. After that, `chooseNextAction` keeps queueing mowing segments, turns or the ending. Its
 * inner tasks share mutable state with it: `BeginLineTask` writes `lineStart`, which
 * `chooseNextAction` reads to decide on a turn. `MowTask` writes `startPos` and measures its own
 * distance from it. A "rain" event from the event bus, or more than 180 units of idle time, sets
 * the scene toward its ending, which routes to node 2 and ends.
 */
package app.grandpa

import script.TrackActions
import events.EventBus
import npc.action.EndAction
import npc.action.FinishAction
import npc.action.MoveAction
import npc.action.ResetAction
import npc.action.RouteToNodeAction
import npc.action.SpineAction
import npc.action.WaitAction
import npc.action.PauseAction
import npc.action.PlayAnimationAction
import emotion.Mood
import geom.Vec2
import scene.Actor
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

class MowBehavior(
    controller: VillageActorController,
    actor: Actor,
    private val mood: Mood,
    flags: Int = 0,
) : GrandpaScene("grandpa_mow", controller, actor, flags), EventBus.EventListener {
    companion object {
    }

    /**
     * Set only by `onRainEvent` and never cleared here. Both `chooseNextAction` and
     * `MowTask.update` read it to stop mowing.
     */
    private var isRainStarted = false

    init {
        setInteractive(true)
    }

    /**
     * Indexes used below: 0 mowing loop, 1 start, 2 finish, 3 rotation, 4 sweat, 5
     * forgot_something. `animSpeed` applies `speedScale` to all six.
     */
    private val animNames = arrayOf(
        "mow/mow",
        "mow/mow_start2",
        "mow/mow_finish2",
        "mow/rotation",
        "mow/mow_sweat",
        "mini_scene/forgot_something",
    )

    private var mowerShown = false

    /**
     * Written by each `MowTask.start` and read by that task to measure how far it has moved along
     * x.
     */
    private var startPos = Vec2(0f, 0f)
    private var lineStart = Vec2(0f, 0f)

    /**
     * Queues the forgot_something detour on track 0: an optional walk when the mood is positive
     * and no walk is pending, the animation, track mode 1, a pause, cleared tracks and
     * `WaitAction(1000)`.
     */
    private fun addMowSequence() {
        addAction(TrackActions.SetTrack(0))
        if (mood.isPositive() && !hasPendingWalk()) {
            addAction(WalkAction())
        }
        addAction(ResetAction())
        addAction(PlayAnimationAction(animNames[5]))
        addAction(TrackActions.SetTrackMode(1))
        addAction(PauseAction())
        addAction(TrackActions.ClearTracks())
        addAction(WaitAction(1000))
    }

    private fun setMowerVisible(shown: Boolean) {
        mowerShown = shown
        if (shown) {
            // The offset is rotated by the same -162 that is passed as the prop's last argument,
            // so the attach point and the prop's orientation agree.
            val offset = Vec2(-7f, 90f).rotated(-162f)
            attachProp(0, 0, "mower", null, 0f, -1f, offset, Vec2(0f), 0f, -162f)
        } else {
            removeProp("mower")
        }
    }


    /**
     * Mowing and sweat map to rotation, while finish and forgot_something map to "rotation/0".
     * Each of these gives null when `fw` is false.
     */
    override fun mapWalkAnim(walkAnim: String, fw: Boolean): String? {
        return when {
            walkAnim == animNames[0] || walkAnim == animNames[4] -> if (fw) animNames[3] else null
            walkAnim == animNames[2] || walkAnim == animNames[5] -> if (fw) "rotation/0" else null
            else -> super.mapWalkAnim(walkAnim, fw)
        }
    }

    fun onRainEvent(e: EventBus.Event) {
        // Only the name "rain" has an effect; any other event name is ignored.
        when (e.name) {
            "rain" -> isRainStarted = true
        }
    }

    override fun onLoad() {
        super.onLoad()
        playPropAnimation("mower", "animation", 1f)
    }


    override fun animTimeOffset(anim: String, trackTime: Float): Float {
        // Throws when track 0 has no current entry, so this must only run while an animation plays
        // there.
        val entry = spine().state.getCurrent(0) ?: throw IllegalStateException("Required value was null.")
        // Gives progress within the current loop, e.g. `trackTime` 3.5 over duration 2 gives 1.75
        // % 1 = 0.75.
        val p = (entry.trackTime / entry.trackDuration) % 1f
        return if (anim == animNames[0]) {
            // Advances only within this part of the mowing cycle
            val minP = 0.59574467f
            // For example, p = 0.75 lies inside 0.596..0.851 and yields 0.4 × `walkFactor()`,
            // while p = 0.3 yields 0.
            if (p in minP..0.85106385f) 0.4f * walkFactor() else 0f
        } else super.animTimeOffset(anim, trackTime)
    }

    override fun transitionTime(prev: String, next: String): Float {
        // `prev` is checked first, so going from finish to start uses 0.1, not 0.
        return if (listOf(animNames[2]).contains(prev)) {
            0.1f
        } else if (listOf(animNames[1]).contains(next)) {
            0f
        } else super.transitionTime(prev, next)
    }


    override fun chooseNextAction() {
        // Only track 0 is checked. While sweat plays there, the actor counts as not mowing and the
        // else branch restarts with the start animation.
        val isCurAnimMowing = listOf(animNames[0]).contains(currentAnimations()[0])
        // 3 × 60 = 180. The ending plays finish, shows the mower and routes to node 2. The
        // `return` keeps mowing actions from being queued after `EndAction`.
        if (isRainStarted || idleTime() > 3 * 60) {
            addAction(PlayAnimationAction(animNames[2]))
            addAction(ShowMowerTask(true))
            addAction(RouteToNodeAction(2))
            addAction(PauseAction())
            addAction(TrackActions.ClearTracks())
            addAction(EndAction())
            return
        }

        // The chance of sweating grows as the mood level falls. Level 0 gives 1, so the actor
        // always sweats; level 0.75 gives 0.5; level 1 gives 0, so it never sweats.
        val useSweatFactor = sqrt(1 - mood.level()).toFloat()
        val useSweat = random().nextFloat() < useSweatFactor
        if (isCurAnimMowing) {
            // lineStart is the line start recorded by BeginLineTask. Beyond 125 units either side
            // the actor turns, using track mode 1 for a positive offset and 2 for a negative one,
            // and starts a new line.
            val dif = pos.worldX - lineStart.toArray()[0]
            if (dif > 0 && abs(dif) > 125f) {
                if (useSweat) {
                    addAction(PlayAnimationAction(animNames[4]))
                }
                addAction(TrackActions.SetTrackMode(1))
                addAction(BeginLineTask())
                addAction(MowTask(150))
            } else if (dif < 0 && abs(dif) > 125f) {
                if (useSweat) {
                    addAction(PlayAnimationAction(animNames[4]))
                }
                addAction(TrackActions.SetTrackMode(2))
                addAction(BeginLineTask())
                addAction(MowTask(150))
            } else if (useSweat) {
                addAction(MowTask(75))
                addAction(PlayAnimationAction(animNames[4]))
                addAction(MowTask(75))
            } else {
                addAction(MowTask(150))
            }
        } else {
            // Entering from a non-mowing animation hides the mower prop, plays start and records a
            // fresh line start before mowing.
            addAction(ShowMowerTask(false))
            addAction(PlayAnimationAction(animNames[1]))
            addAction(BeginLineTask())
            if (useSweat) {
                addAction(MowTask(75))
                addAction(PlayAnimationAction(animNames[4]))
                addAction(MowTask(75))
            } else {
                addAction(MowTask(150))
            }
        }
    }

    override fun onAttach() {
        super.onAttach()
        eventBus().subscribe(this)
        setMowerVisible(false)
    }

    override fun buildActions() {
        // `alpha` lies in [0.4, 0.6). For example, node 0 at (0,0), node 2 at (200,100) and
        // `alpha` 0.5 give `startVec` (100,50).
        val alpha = (0.4f + 0.2f * random().nextFloat())
        val startVec = (nodes().node(2).position() - nodes().node(0).position()) * alpha
        addAction(IntroAction())
        addAction(SetupAction())
        if (hasStartFlag(1)) {
            // This local shadows the `startPos` field, which stays untouched until a `MowTask`
            // starts.
            val startPos = nodes().node(0).position() + startVec
            pos.worldX = startPos.toArray()[0]
            pos.worldZ = startPos.toArray()[1]
            jumpToNode(2)
        } else {
            // A one-in-five chance to play the forgot_something detour before mowing.
            if (random().nextInt(5) == 0) {
                addMowSequence()
            }
            addAction(ShowMowerTask(true))
            addAction(PauseAction())
            addAction(TrackActions.SetTrack(0))
            if (mood.isPositive() && !hasPendingWalk()) {
                addAction(WalkAction())
            }
            // Walks to node 0 offset by `startVec`, the same point the flagged branch places the
            // actor at directly.
            addAction(MoveAction(0, MoveAction.MoveState.MOVE_OFFSET).also {
                it.setOffset(Vec2(startVec.copy()))
            })
            addAction(TrackActions.SetTrackMode(2))
        }
        super.buildActions()
        // The rain listener is registered only after all opening actions are queued.
        eventBus().listen("rain", this)
    }

    private var speedScale = 1f

    override fun onUpdate(dt: Long) {
        // Recomputed every update before super, so animSpeed follows the current getSpeed(),
        // e.g. 2 gives 0.5.
        speedScale = 1f / getSpeed()
        super.onUpdate(dt)
    }

    override fun onEvent(e: Any?) {
        // Any event that is not an `EventBus.Event` throws `ClassCastException` here.
        onRainEvent(e as EventBus.Event)
    }

    override fun transitionAnimations(cur: String, next: String): Array<String>? {
        // Only the finish animation gets a turn before the two diagonal walks; other targets from
        // finish get null.
        return if (cur == animNames[2]) {
            when (next) {
                "walk/diagonal_walk_45" -> arrayOf("rotation_walk/0_to_45")
                "walk/diagonal_walk_from_45" -> arrayOf("rotation_walk/0_to_back45")
                else -> null
            }
        } else super.transitionAnimations(cur, next)
    }

    override fun animSpeed(trackIndex: Int, animation: String): Float {
        if (animNames.contains(animation)) {
            return speedScale
        }
        return super.animSpeed(trackIndex, animation)
    }

    /**
     * Applies the visibility in `start` and calls `replaceAction(FinishAction())` straight away,
     * so it has no update phase.
     */
    inner class ShowMowerTask(private val shown: Boolean) : SpineAction() {
        private val description = "showMower"
        override fun describe(): String {
            return description
        }

        override fun start() {
            setMowerVisible(shown)
            replaceAction(FinishAction())
        }
    }

    inner class BeginLineTask : SpineAction() {
        private val description = "beginLine"
        override fun describe(): String {
            return description
        }

        override fun start() {
            // Provides the reference point that `chooseNextAction` compares against the 125 turn
            // threshold.
            lineStart = currentPosition()
            replaceAction(FinishAction())
        }
    }



    /**
     * Moves the actor along its facing direction. It finishes on rain, on idle time over 180, or
     * once its x distance from `startPos` reaches `limit`.
     */
    inner class MowTask(private val limit: Int) : SpineAction() {
        private val description = "mows($limit)"
        override fun describe(): String {
            return description
        }

        override fun update(dt: Float) {
            // A facing of 0 gives a direction of 0, so the actor gets no horizontal velocity.
            val dir = sign(facing())
            val s = speed()
            // When speed is not positive, the cap falls back to 6.
            val maxSpeed = if (s > 0) maxSpeed() else 6f
            moveTowards(Vec2(s * dir, 0f), maxSpeed, dt)
            // For example, with a start at x 50 and a limit of 75, the task finishes once x
            // reaches 125 or -25.
            val dif = abs(pos.worldX - startPos.toArray()[0])
            if (isRainStarted || idleTime() > 3 * 60 || dif >= limit) {
                replaceAction(FinishAction())
            }
        }


        override fun start() {
            startPos = currentPosition()
            setAnimation(
                0,
                animNames[0],
                true
            )
        }
    }
}
