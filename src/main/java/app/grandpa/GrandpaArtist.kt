/*
 * Drives an artist NPC through a scripted scene: it walks in along a path, may paint, and then
 * leaves with the home-out clip. The mode picks the summer-tree routine (0) or the monalisa
 * routine (1). Mode 1 first sends an interaction request over the event bus, and it falls back to
 * mode 0 when no result has been recorded and flag 2 is off. setup places or routes the actor, and
 * queueActions adds the painting steps and the exit move. The animation hooks map clip names to
 * speeds, scales and zero-length transitions, all by index into one animations table.
 */
package app.grandpa

import events.EventBus
import geom.Vec2
import interaction.ActorInteraction
import interaction.Interaction
import npc.action.EndAction
import npc.action.MoveAction
import npc.action.PauseAction
import npc.action.RouteToNodeAction
import npc.action.SpineAction
import rs.core.log
import script.TrackActions
import util.Directions
import config.Settings
import scene.Actor

/**
 * mode is 0 for the summer-tree routine and 1 for the monalisa routine, and setup may switch it
 * from 1 to 0.
 */
class GrandpaArtist(
    controller: VillageActorController,
    actor: Actor,
    private var mode: Int,
    flags: Int = 0
) : GrandpaScene("grandpa_artist", controller, actor, flags), EventBus.EventListener {

    /**
     * One queued step that plays animations[i] on track 0, labelled action(i).
     */
    inner class Action(i: Int) : SpineAction() {

        private val label: String = "action($i)"
        private val index = i

        /**
         * Only index 36 (monalisa/start) acts here: all three velocity components are zeroed
         * before the facing is flipped to the opposite direction, so the actor stands still while
         * it turns.
         */
        private fun resetPose(action: GrandpaArtist.Action, artist: GrandpaArtist) {
            when (action.index == 36) {
                true -> {
                    // Stop and turn around
                    artist.getVelocity().let {
                        it.values()[0] = 0f
                        it.values()[1] = 0f
                        it.values()[2] = 0f
                        artist.setDirection(Directions.opposite(artist.getDirection()))
                        artist.applyDirection()
                    }
                }
                else -> {}
            }

        }

        override fun getLabel(): String {
            return label
        }

        override fun start() {
            setAnimation(
                0,
                animations[index],
                false
            )
        }

        override fun update(dt: Float) {
            updateTrack(0, dt) {
                resetPose(this, this@GrandpaArtist)
            }
        }
    }

    companion object;

    private var pendingEvent = 0

    /**
     * Index layout: 0 is home_out, 1 is summer home_in, 2..5 are the walk and diagonal clips, and
     * 6 is start. 7 is summer finish, 8..13 are summer paint_1..6 and 14..19 are summer idle_1..6.
     * 20, 21 and 22 are monalisa home_in, walk2 and finish. 23..28 are monalisa paints, 29..35 are
     * monalisa idles and 36 is monalisa start.
     */
    private val animations = arrayOf("artist/home_out",
            "artist/summer_tree/home_in",
            "artist/walk",
            "artist/summer_tree/walk2",
            "artist/diagonal_walk_45",
            "artist/diagonal_walk_from_45",
            "artist/start",
            "artist/summer_tree/finish",
            "artist/summer_tree/paint_1",
            "artist/summer_tree/paint_2",
            "artist/summer_tree/paint_3",
            "artist/summer_tree/paint_4",
            "artist/summer_tree/paint_5",
            "artist/summer_tree/paint_6",
            "artist/summer_tree/idle_1",
            "artist/summer_tree/idle_2",
            "artist/summer_tree/idle_3",
            "artist/summer_tree/idle_4",
            "artist/summer_tree/idle_5",
            "artist/summer_tree/idle_6",
            "artist/monalisa/home_in",
            "artist/monalisa/walk2",
            "artist/monalisa/finish",
            "artist/monalisa/paint_1",
            "artist/monalisa/paint_2",
            "artist/monalisa/paint_3",
            "artist/monalisa/paint_4",
            "artist/monalisa/paint_5",
            "artist/monalisa/paint_6",
            "artist/monalisa/idle_1",
            "artist/monalisa/idle_2",
            "artist/monalisa/idle_3",
            "artist/monalisa/idle_4",
            "artist/monalisa/idle_5",
            "artist/monalisa/idle_6",
            "artist/monalisa/idle_7",
            "artist/monalisa/start")

    /**
     * Computed once at construction, so a time scale of 2 gives 0.5 and later changes to the time
     * scale are not seen.
     */
    private var speed = 1f / getTimeScale()

    init {
        setMoveSpeed(1.2f)
        setAcceleration(0.1f)
    }

    /**
     * Only the "walk" gait is remapped. When entering at an angle below 20, direction 1 gets plain
     * walk, mode 1 gets monalisa walk2 and other cases get summer walk2; wider angles use a
     * diagonal clip.
     */
    override fun animationFor(angle: Float, entering: Boolean) = when (getGait() != "walk" == true) {
        true -> super.animationFor(angle, entering)
        else -> when {
            entering -> when {
                angle < 20f -> when {
                    getDirection() == 1 -> animations[2]
                    mode == 1 -> animations[21]
                    else -> animations[3]
                }

                else -> animations[4]
            }

            else -> when {
                angle < 20f -> animations[2]
                else -> animations[5]
            }

        }

    }

    /**
     * The entry clip follows the mode; any mode other than 1 gets the summer-tree home_in.
     */
    override fun enterAction(i: Int) = when {
        mode != 1 -> Pair(animations[1], "artist/home_in")
        else -> Pair(animations[20], "artist/home_in")
    }

    override fun idleLimit() = 0

    override fun queueActions() {
        getInteraction()?.dispose()
        setInteraction(null)
        // In mode 0 the queue is start (6), then six paint stages, each preceded with a
        // one-in-three chance by the matching idle. For example, idx 2 may add idle_3 (16) before
        // paint_3 (10). Finish (7) comes last. Other modes queue no painting here.
        when (mode == 0 != false) {
            true -> {
                addAction(Action(6))

                (0 until 6).forEach { idx ->
                    when {
                        getRandom().nextInt(3) == 0 -> addAction(Action(idx + 14))
                    }
                    addAction(Action(idx + 8))
                }

                addAction(Action(7))
            }

            else -> {}
        }

        // Every mode then moves to node 2, pauses, clears tracks and ends.
        addAction(MoveAction(2, MoveAction.MoveState.MOVE))
        addAction(PauseAction())
        addAction(TrackActions.ClearTracks())

        addAction(EndAction())
    }

    override fun exitAction(animated: Boolean) =

        setDirection(1).let {
            applyDirection()
            // require throws IllegalArgumentException when animated is false, after direction 1
            // has already been applied.
            require(animated)

            Pair(when (animated != false) {
                (true) -> animations[0]
                else -> ""
            }, "artist/home_out")
        }

    override fun registerListener() {
        super.registerListener()
        getEventBus().removeListener(this)
    }

    override fun setup() {
        addAction(IntroAction())
        addAction(SetupAction())

        val offset: Vec2

        val startNode: Int

        // In mode 1 the listener is registered before the request is dispatched, so a response can
        // reach onInteraction.
        when (mode == 1 != false) {
            true -> {
                getEventBus().addListener("interaction_response", this)
                getEventBus().dispatch(
                        EventBus.Event("interaction_request", this, getInteractionTarget()))
                // pendingEvent stays 0 unless a partner response stored another result, and
                // without flag 2 the scene then drops to mode 0.
                when (!hasFlag(2) and (0 == pendingEvent)) {
                    true -> mode = 0
                    else -> {}
                }
            }
            else -> {}
        }

        when (mode == 1 != false) {
            true -> {
                startNode = 7
                offset = Vec2(0f, -20f)
            }
            else -> {
                startNode = 0
                // Example: with node 0 at (100, 50) and node 2 at (60, 50), the offset is (40, 0)
                // * 0.45 = (18, 0). The start point is then (82, 50), 45% of the way from node 0
                // toward node 2.
                offset = getPath().node(0).position().sub(getPath().node(2).position()).scale(0.45f)
            }
        }

        // Flag 1 snaps the actor to the start point, using the point's second coordinate as
        // worldZ. Otherwise it routes there, through node 9 first in mode 1.
        when (hasFlag(1) != false) {
            true -> {
                getPath().node(startNode).position().sub(offset).let {
                    glActor.worldX = it.coords()[0]
                    glActor.worldZ = it.coords()[1]
                }
            }
            else -> {
                addAction(PauseAction())
                addAction(TrackActions.SetTrack(1))
                when (mode == 1 != false) {
                    true -> addAction(RouteToNodeAction(9))
                    else -> {}
                }
                addAction(RouteToNodeAction(startNode, offset.copy(), true))
            }
        }
        super.setup()
    }

    /**
     * slice(2..5) includes both ends, so the four walk clips plus monalisa walk2 (21) scale with
     * scale times speed.
     */
    override fun animationScale(animationName: String, time: Float) = when (animations.slice(2..5).let { array-> animationName in array } or (animationName == animations[21])) {
        true -> getScale() * getSpeed()
        else -> super.animationScale(animationName, time)
    }

    override fun speedFor(i: Int, name: String) = when {
        animations.slice(2..5).let { array-> name in array } -> getSpeed()
        // Monalisa walk2 is not in 2..5, so it takes the fixed speed field like the other table
        // clips.
        animations.let { array-> name in array } -> speed
        else -> super.speedFor(i, name)
    }

    // These animation changes happen without blending
    override fun transitionTime(cur: String, next: String) = when {
        (cur == "" && next == animations[6]) || (next == animations[0]) || ((next == animations[1]) || (next == animations[20])) || (cur == animations[7] && next == animations[3]) || (cur == animations[21] && next == animations[22]) || (cur == animations[36]) || ((cur == animations[22]) || (next == animations[22])) -> 0f
        else -> super.transitionTime(cur, next)
    }

    override fun updatePosition(ms: Long) {
        super.updatePosition(ms)
        val action = getCurrentAction()
        if (action is MoveAction) {
            val seconds = ms.toFloat() / 1000f
            // This applies only while moving in direction 2 toward node 9 and while still past its
            // Z.
            if ((getDirection() == 2) and (action.nodeIndex == 9)) {
                val target = getPath().node(9).position()
                if (glActor.worldZ > target.coords()[1]) {
                    // Ease the depth towards the target node
                    val targetZ = target.coords()[1]
                    // Example: 100 ms gives a factor of exp(-0.05) ≈ 0.951, so a gap of 10 on Z
                    // shrinks to about 9.51.
                    glActor.worldZ = targetZ + (glActor.worldZ - targetZ) * Math.exp((-seconds * 0.5f).toDouble()).toFloat()
                }
            }
        }
    }

    fun onInteraction(event: EventBus.Event) {
        when (Settings.debug and this.isLoggingEnabled() != false) {
            true -> log("===${this@GrandpaArtist.glActor.name}.onEvent(${event.getName()})")
            else -> {}
        }
        when (event.getName() == "interaction_response" != false) {
            true -> {
                event.getSource().let {
                    // A response with no source throws IllegalStateException.
                    val responder = it ?: throw IllegalStateException("Required value was null.")
                    when {
                        // Responses from any actor other than the partner are ignored. A result of
                        // 1 also starts an ActorInteraction with Mode.NONE.
                        responder.glActor == getSceneController().getPartnerActor() -> {
                            pendingEvent = event.getResult()
                            when (pendingEvent == 1 != false) {
                                true -> setInteraction(ActorInteraction(
                                    this, responder, Interaction.Mode.NONE))
                                else -> {}
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }

    override fun onEvent(event: Any?) {
        // Any argument that is not an EventBus.Event makes this cast throw.
        onInteraction(event as EventBus.Event)
    }
}
