package app.grandpa

import events.EventBus
import npc.action.EndAction
import npc.action.MoveAction
import npc.action.PauseAction
import npc.action.PlayAnimationAction
import npc.action.RouteToNodeAction
import npc.action.SpineAction
import emotion.Mood
import geom.Vec2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import scene.Actor
import core.Game as Clock
import kotlin.random.Random

/**
 * Chopping scene. The number of swings depends on mood energy, and a "rain" event drops the queued
 * chop animations.
 */
class Woodcutter(
    controller: Controller,
    actor: Actor,
    private val mood: Mood,
    flags: Int = 0
)  : GrandpaScene("grandpa_woodcutter", controller, actor, flags),
EventBus.EventListener {

    // Start, finish and sweat animations of the chopping routine
    private val chopAnims = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")
    // Animation time returned for the chopping animations
    private val stepDuration = 1 / getSpeed()

    override fun getWalkAnimation(walkAnim: String, forward: Boolean): String {
        // The finish and collect animations both map to "rotation/0" for walking.
        return if(walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") {
            "rotation/0"
        } else {
            super.getWalkAnimation(walkAnim, forward)
        }
    }

    override fun createActors() {
        super.createActors()
        val actor = Actor(getLandscape())
        actor.isVisible = false
        actor.name = "firewood"
        actor.setSpineAtlasId("grandpa")
        actor.setSpineAtlasName("grandpa")
        actor.setSpineSkeletonFiles(Array(1) { i -> "firewood.skel" })
        actor.setSpineSkin("animation")
        actor.setScale(1f)
        actor.onLoaded { _: Actor ->
            val scene = getLandscapeView()

            // Adds the firewood to the landscape view unless it is disposed
            if (!scene.isDisposed) {
                scene.getContainer().addChild(actor)
            }
        }
    }

    override fun chooseActions() {

    }

    override fun init() {
        super.init()
        // Drops the rain listener that buildSequence registers and takes the firewood off the
        // figure.
        getEventBus().removeListener(this)
        detachActor("firewood")
    }


    override fun buildSequence() {
        // Start position at node 2
        val spawnPoint = getNetwork().getNode(2).getPosition()
        // Sets the initial position of the actor
        figure.apply {
            setWorldX(spawnPoint.getData().get(0))
            // Starts 2 units in Z past node 2 and hidden.
            setWorldZ(spawnPoint.getData().get(1) + 2)
            isVisible = false
        }

        // Initiates the introduction action for the actor
        this.addAction(IntroAction())
        // Sets up the initial setup action for the actor
        this.addAction(SetupAction())

        if (this.hasStartFlag(1)) {
            // Places the actor directly at node 35
            val spawnPoint = getNetwork().getNode(35).getPosition()
            figure.setWorldX(spawnPoint.getData().get(0))
            figure.setWorldZ(spawnPoint.getData().get(1))
        } else {
            // Pauses the actor's behavior and sets track 0
            this.addAction(PauseAction())
            this.addAction(SetTrack(0))

            // Checks if the actor should perform a walking action based on mood
            if (this@Woodcutter.mood.isGood() && !isBusy()) {
                this.addAction(WalkAction())
            }

            // Moves the actor to node 35
            this.addAction(RouteToNodeAction(35))
        }

        // Plays the initial animation of the chopAnims list
        this.addAction(PlayAnimationAction(chopAnims[0]))

        // Seeded from the clock, so the swing pattern differs between runs.
        val picker = Random(Clock.now())
        // The first argument is 18 times the energy, truncated. For example, energy 0.5 gives 9.
        val swings = (18.0f * this@Woodcutter.mood.getEnergy()).toInt().coerceAtLeast(8)
        for (i in 0 until swings) {
            // Draws 0..4. A 0 is a fail, a 1 is fail_2, and 2-4 are clean chops, so 3 in 5 draws
            // are clean.
            val roll = picker.nextInt(0, 5)
            if (roll != 0) {
                when (roll) {
                    1 -> this.addAction(ChopSoundAction("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                    else -> {
                        this.addAction(ChopSoundAction("woodcutter/choop_wood", "chop.ogg"))
                        // An idle follows every clean chop in state 1 and about a third of them in
                        // state 2.
                        if (this@Woodcutter.mood.getState() == 1 || (this@Woodcutter.mood.getState() == 2 && picker.nextFloat() < 0.33f)) {
                            this.addAction(PlayAnimationAction("woodcutter/choop_wood_idle"))
                        }
                    }
                }
            } else {
                this.addAction(ChopSoundAction("woodcutter/choop_wood_fail", "chop_fail.ogg"))
            }

            // Sweat chance is 0.5·√(1−energy). Energy 0 gives 0.5, energy 0.75 gives 0.25 and
            // energy 1 gives 0. Energy above 1 makes this NaN, so the comparison is false and no
            // sweat plays.
            var sweatChance = 0.5f * kotlin.math.sqrt(1.0f - this@Woodcutter.mood.getEnergy())
            if (picker.nextFloat() < sweatChance) {
                this.addAction(PlayAnimationAction(chopAnims[2]))
            }
        }

        // Plays the finish animation of the chopAnims list
        this.addAction(PlayAnimationAction(chopAnims[1]))
        // Collect attaches the firewood before the walk back to node 2.
        this.addAction(CollectAction())
        this.addAction(SetAnimation(2))
        this.addAction(RouteToNodeAction(2))
        this.addAction(MoveAction(2, MoveAction.MoveState.MOVE))
        this.addAction(PauseAction())
        this.addAction(ClearTracks())
        this.addAction(EndAction())

        // Builds the sequence of actions for this actor
        super.buildSequence()

        // Listens for rain events
        getEventBus().addListener("rain", this)
    }

    override fun onEvent(event: Any?) {
        this.handleEvent(event as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {
            // Rain removes every queued PlayAnimationAction, including ChopSoundAction.
            // CollectAction and the route home remain.
            removeActions(::isRemovable)
        }
    }

    /**
     * These chop animations report stepDuration instead of their own length.
     */
    override fun getAnimationTime(i: Int, name: String): Float {
        return when (name) {
            "woodcutter/choop_wood", "woodcutter/choop_wood_collect", "woodcutter/choop_wood_fail" -> stepDuration
            else -> super.getAnimationTime(i, name)
        }
    }

    inner class ChopSoundAction(private val animName: String, private val soundName: String) : PlayAnimationAction(animName) {

        override fun start() {
            // When playAnimation returns null, no listener is set and the chop plays silently.
            playAnimation(0, animName, false).let {
                // Plays the chop sound on the "snd" event of type 5
                it?.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                    if (type == 5 && eventName == "snd") {
                        playSound(createSound(soundName))
                    }
                }
            }
        }
    }

    inner class CollectAction : SpineAction() {
        private val label = "collect"

        override fun getLabel(): String {
            return label
        }

        override fun update(dt: Float) {
            // The firewood is attached from the track-0 callback while the collect animation runs.
            updateTrack(0, dt) {
                // Attaches the firewood actor
                attachActor(
                    0,
                    2,
                    "firewood",
                    null,
                    0.0f,
                    1.0f,
                    Vec2(0.0f),
                    Vec2(-10.0f, -91.0f),
                    0.5f
                )
            }
        }

        override fun start() {
            // Sets the animation and starts it
            playAnimation(0, "woodcutter/choop_wood_collect", false)
        }

    }

    companion object {
        // isRemovable function checks if a SpineAction is removable based on its type
        private fun isRemovable(spineAction: SpineAction): Boolean {
            // Returns true if spineAction is either a PlayAnimationAction or a ChopSoundAction
            return spineAction is PlayAnimationAction || spineAction is ChopSoundAction
        }
    }

}
