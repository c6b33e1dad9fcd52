/*
 * Stages a ceremony for the grandpa actor: he goes to a point partway between two path nodes,
 * plays the start, idle and dance animations, and then leaves through the finishing sequence.
 * onEnter builds a hidden drum actor named "buben", and initialize attaches it to a bone under
 * that same name. All shaman animations share one speed and one walk-animation rule, both keyed on
 * shamanAnims. A "rain" event, subscribed in initialize, cuts a running ceremony short. It swaps
 * the queued actions for a finish, a joy jump and the walk back to node 2, and it cheers the mood
 * up.
 */
package app.grandpa

import script.TrackActions
import emotion.Mood
import events.EventBus
import geom.Vec2
import npc.action.EndAction
import npc.action.MoveAction
import npc.action.PauseAction
import npc.action.PlayAnimationAction
import npc.action.RouteToNodeAction
import scene.Actor

class ShamanScene(controller: VillageActorController, actor: Actor, private val mood: Mood, flags: Int = 0) :
    GrandpaScene("grandpa_shaman", controller, actor, flags), EventBus.EventListener {
    companion object {
    }
    /**
     * Every shaman animation plays at this one rate, the reciprocal of speedBase; a speedBase of 2
     * would give 0.5.
     */
    private val speedScale: Float = 1 / speedBase

    /**
     * Entries are picked by position: 0 start, 1 finish, 2 idle, 3 dance, 4 joy jump. initialize,
     * addActions and onRain rely on this order, so reordering breaks all three.
     */
    private val shamanAnims = arrayOf<String>(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )

    override fun resolveWalkAnim(walkAnim: String, flag: Boolean): String? {
        // While a shaman animation is current, a walk becomes the on-the-spot "rotation/0" when
        // flag is set and null otherwise, instead of the base walk.
        if (shamanAnims.contains(walkAnim)) {
            return if (flag) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, flag)
    }

    override fun onEnter() {
        super.onEnter()
        val drumActor = Actor(village)
        drumActor.visible = false
        drumActor.name = "buben"
        drumActor.setAtlasName("grandpa")
        drumActor.setSkeletonFolder("grandpa")
        drumActor.setSkeletonFiles(arrayOf("buben.skel"))
        drumActor.setStartAnimation("animation")
        drumActor.scale = 1f
        // Adding to the container waits until the drum is ready, and it is skipped if the
        // landscape was disposed in the meantime.
        drumActor.onReady({
            val landscape = landscape
            if (landscape.isDisposed) return@onReady
            landscape.getContentContainer().addChild(drumActor)
        })
    }

    /**
     * Queues the normal ending: finishing animation, walk to node 2, pause, clear the tracks, end.
     */
    override fun addActions() {
        this.addAction(PlayAnimationAction(shamanAnims.get(1)))
        this.addAction(RouteToNodeAction(2))
        this.addAction(PauseAction())
        this.addAction(TrackActions.ClearTracks())
        this.addAction(EndAction())
    }


    override fun onAttach() {
        super.onAttach()
        eventBus().unsubscribe(this)
    }

    override fun initialize() {
        // random() picks one of two pairs with equal chance: node 2 with node 0, or node 3 with
        // node 1.
        val entry = mapOf(2 to 0, 3 to 1).entries.random()
        // The fraction runs from 0.4 when nextFloat() gives 0 up to 0.6 as it approaches 1.
        val intermediatePointDistance = rng().nextFloat() * 0.2f + 0.4f
        // The offset is (value node − key node) times the fraction. Subtracting it from the value
        // node gives a point that fraction of the way from the value node toward the key node;
        // with 0.5 this is the midpoint.
        val ceremonyOffset =
            path.getNode(entry.value).getPoint()
                .subtract(
                    path.getNode(entry.key).getPoint()
                ).scale(intermediatePointDistance)
        this.addAction(IntroAction())
        this.addAction(SetupAction())
        if (this.hasFlag(1)) {
            // With flag 1 he is placed straight at the ceremony point and skips the walk in.
            val startPoint = path.getNode(entry.value).getPoint().subtract(ceremonyOffset)
            displayActor.worldX = startPoint.toArray()[0]
            displayActor.worldZ = startPoint.toArray()[1]
        } else {
            this.addAction(PauseAction())
            this.addAction(TrackActions.SetTrack(0))
            if (mood.isCheerful() && !this.isWalkingBlocked) {
                this.addAction(WalkAction())
            }
            // When the ceremony is near node 1, he first moves to node 3, the other node of that
            // pair, and approaches from there.
            if (entry.value == 1) {
                this.addAction(MoveAction(3, MoveAction.MoveState.MOVE))
            }
            val offsetForCeremonyAction = MoveAction(entry.value, MoveAction.MoveState.MOVE_OFFSET)
            // Uses the same displacement as the flag-1 start point.
            offsetForCeremonyAction.setOffset(ceremonyOffset.negate())
            this.addAction(offsetForCeremonyAction)
        }
        // These queue start, idle and dance in that order; a coin flip afterwards adds a second
        // idle.
        this.addAction(
            PlayAnimationAction(
                shamanAnims.get(0)
            )
        )
        this.addAction(
            PlayAnimationAction(
                shamanAnims.get(2)
            )
        )
        this.addAction(
            PlayAnimationAction(
                shamanAnims.get(3)
            )
        )
        if (rng().nextBoolean()) {
            this.addAction(
                PlayAnimationAction(
                    shamanAnims.get(2)
                )
            )
        }
        this.isExact = true
        // Attaches the actor named "buben" from onEnter, with Vec2(0f, -25f) as the last argument.
        attachActorToBoneByName(1, 0, "buben", null, 0f, 1f, Vec2(0f, -25f))
        super.initialize()
        eventBus().subscribe("rain", this)
    }


    override fun onEvent(e: Any?) {
        // The cast throws for any payload that is not an EventBus.Event.
        onRain(e as EventBus.Event)
    }

    override fun getSpeedFor(track: Int, name: String): Float {
        shamanAnims.forEach {
            if (it == name) {
                return speedScale
            }
        }
        return super.getSpeedFor(track, name)
    }

    fun onRain(event: EventBus.Event) {
        if (event.type == "rain") {
            // Rain acts only while a shaman animation is current; otherwise the queued actions
            // stay untouched.
            val myAnimToBeInterruptedByRain = shamanAnims.contains(currentAnimArg[0])
            if (!myAnimToBeInterruptedByRain) return
            // The remaining ceremony steps give way to the rain exit: finish, joy jump, walk to
            // node 2, pause, clear tracks, end.
            this.dropActions()
            this.addAction(PlayAnimationAction(shamanAnims[1]))
            this.addAction(PlayAnimationAction(shamanAnims[4]))
            this.addAction(RouteToNodeAction(2))
            this.addAction(PauseAction())
            this.addAction(TrackActions.ClearTracks())
            this.addAction(EndAction())
            mood.cheerUp(0.5f)
        }
    }


}
