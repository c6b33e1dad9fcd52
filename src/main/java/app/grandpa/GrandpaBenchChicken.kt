/*
 * Runs the grandpa's bench scene: the opening sequence walks him to a bench point, sits him down
 * and plays the chicken-feeding clip, and each plan call then queues either one more bench clip or
 * the exit route. A rain event sets a flag and switches to running mode, so the next plan call
 * takes the exit branch. The exit branch is also taken once more than 120 seconds have elapsed.
 * The bench clip names are shared by the speed, transition and walk-animation overrides and by the
 * three inner actions, which all drive track 0.
 */
package app.grandpa

import npc.action.EndAction
import npc.action.MoveAction
import npc.action.PauseAction
import npc.action.RouteToNodeAction
import npc.action.SetModeAction
import npc.action.SpineAction
import scene.Actor
import events.EventBus
import geom.Vec2
import emotion.Mood
import util.WeightedPicker
import script.TrackActions

internal class GrandpaBenchChicken(
    controller: VillageActorController,
    actor: Actor,
    private val mood: Mood,
    flags: Int = 0,
) : GrandpaScene("grandpa_bench_chicken_feed", controller, actor, flags), EventBus.EventListener {

    /**
     * Set only by the rain event and never cleared, so once it is true every later plan call
     * queues the exit.
     */
    private var raining = false
    /**
     * Index 0 is the sit clip, which the walk, transition and getup code also key on; indices 1 to
     * 3 are played by ActionAnim, with 3 as the feeding clip.
     */
    private val benchAnims = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )
    /**
     * Re-armed on each ActionAnim enter and cleared after the mid-clip trigger, so one feeding
     * clip fires action 34 at most once.
     */
    private var feeding = true
    /**
     * Weights 1, 1 and 2 for clip indices 1, 2 and 3, so the feeding clip carries twice the weight
     * of each idle clip.
     */
    private val idleChooser = WeightedPicker(
        arrayOf(
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(2f, 3)
        )
    )
    /**
     * Reciprocal of baseSpeed, returned for every bench clip; a baseSpeed of 2 makes them report
     * 0.5.
     */
    private var speedScale = 1f / baseSpeed

    init {
        setMovable(false)
        sceneChildren.add(gameWorld().spineHolder())
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            raining = true
            addAction(SetModeAction("run"))
        }
    }

    override fun resolveWalkAnim(walkAnim: String, horizontal: Boolean): String? {
        // While the sit clip is the walk clip, horizontal facing maps to rotation/0 and any other
        // case gives null instead of the inherited result.
        if (walkAnim == benchAnims[0]) {
            if (horizontal) return "rotation/0"
            return null
        }
        return super.resolveWalkAnim(walkAnim, horizontal)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Sit to sit blends in 0.1 s.
        if (cur == next && cur == benchAnims[0]) return 0.1f
        return super.getTransitionTime(cur, next)
    }

    override fun buildPlan() {
        // The exit runs after 120 seconds even without rain; the getup clip plays before routing
        // to node 2.
        if (raining || elapsed() > 120f) {
            addAction(GetupAnim())
            addAction(RouteToNodeAction(2))
            addAction(PauseAction())
            addAction(TrackActions.ClearTracks())
            addAction(EndAction())
        } else {
            addAction(ActionAnim(idleChooser.pick()))
        }
    }

    override fun onAttach() {
        super.onAttach()
        eventBus.unregister(this)
    }

    override fun buildSequence() {
        addAction(IntroAction())
        addAction(SetupAction())
        addAction(PauseAction())
        addAction(TrackActions.SetTrack(0))
        // The walk step is only added for a calm mood when walking is not blocked.
        if (mood.isCalm && !isWalkingBlocked) {
            addAction(WalkAction())
        }
        // The navigator's X for the actor with a fixed 65 as the second value, passed as the
        // offset for the move to node 34.
        val offset = Vec2(gameWorld().navigator().getNodeX(actor), 65f)
        val move = MoveAction(34, MoveAction.MoveState.MOVE_OFFSET)
        move.setOffset(offset)
        addAction(move)
        addAction(SitAnim())
        // The first bench clip is always the feeding one; later ones come from idleChooser.
        addAction(ActionAnim(3))
        super.buildSequence()
        // Registered last, after the whole sequence is queued, so rain can only change later plan
        // calls.
        eventBus.register("rain", this)
    }

    override fun getSpeedFor(track: Int, name: String): Float {
        if (name in benchAnims) return speedScale
        return super.getSpeedFor(track, name)
    }

    inner class SitAnim : SpineAction() {
        private val label = "sit"

        override fun getLabel() = label

        override fun enter() {
            this@GrandpaBenchChicken.playAnimation(0, benchAnims[0], false)
        }

        override fun update(dt: Float) {
            advanceTrack(0, dt)
            advanceScene(dt)
        }
    }

    inner class ActionAnim(private val index: Int) : SpineAction() {
        private val label = "action($index)"

        override fun getLabel() = label

        override fun enter() {
            feeding = true
            this@GrandpaBenchChicken.playAnimation(0, benchAnims[index], false)
        }

        override fun update(dt: Float) {
            // A null entry skips the check; with a 4 s clip, the trigger fires once trackTime
            // passes 2 s.
            val entry = trackEntries()[0]
            // Past the middle of the feeding animation, trigger action 34 once per run.
            if (index == 3 && feeding && entry != null && entry.trackTime / entry.trackDuration > 0.5f) {
                gameWorld().animator().playAction(34)
                feeding = false
            }
            advanceTrack(0, dt)
            advanceScene(dt)
        }
    }

    inner class GetupAnim : SpineAction() {
        private val label = "getup"

        override fun getLabel() = label

        override fun enter() {
            // Replays the sit clip, with the two extra flags false and true.
            this@GrandpaBenchChicken.playAnimation(0, benchAnims[0], false, false, true)
        }

        override fun update(dt: Float) {
            advanceTrack(0, dt)
            advanceScene(dt)
        }
    }

    companion object
}
