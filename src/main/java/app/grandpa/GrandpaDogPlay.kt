/*
 * Runs a scene in which the grandpa actor plays fetch with a dog: throwing a stick, tossing a
 * sausage, petting the dog and walking off. chooseAction fills the action queue from the dog
 * controller's state, the horizontal distance and the remaining throw count, and posts
 * "dog_fetch_*" events on the event bus alongside. The inner SpineAction classes move the separate
 * stick and sausage actors each frame and share progress, stickHeld and throwCount on the scene. A
 * "stick" Spine event switches the stick from following the hand to its flight path, and
 * onThrowDone, registered on the dog controller's events, hides it again.
 */
package app.grandpa

import emotion.Mood
import color.createColorTransform
import events.EventBus
import math.MathUtils
import geom.Vec2
import npc.action.EndAction
import npc.action.ExitAction
import npc.action.HideAction
import npc.action.PauseAction
import npc.action.RouteToNodeAction
import npc.action.SpineAction
import range.Range
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import script.TrackActions
import scene.Actor
import street.behavior.DogBehavior
import street.behavior.ScriptDogController
import util.randomInRange
import kotlin.math.abs
import kotlin.math.exp

class GrandpaDogPlay(vc: VillageActorController, actor: Actor, private val mood: Mood, flags: Int):
    GrandpaScene("grandpa_dog_play", vc, actor, flags) {

    companion object {
        /**
         * Sets the starting throwCount; Sausage.start and ThrowInMouth.start each take one off it,
         * and ThrowOver inherits that start.
         */
        private val throwRange = Range(3, 5)
        /**
         * moveStick eases the stick toward the actor's position plus this offset while the throw
         * animation is still early.
         */
        private val stickOffset = Vec2(-45f, 0f)
        val positionRight = Vec2(45f, 5f)
        val positionLeft = Vec2(-95f, -83f)
        val positionCenter = Vec2(-36f, 70f)
        val rotationStart = Vec2(-45f, -0f)
        /**
         * Each of these x,y pairs is read as a start and end value for interpolation by progress;
         * here -37 to -397 degrees, so the stick turns a full circle and more on its way to the
         * mouth.
         */
        val rotationToMouth = Vec2(-37f, -397f)
        /**
         * Start and end scale; both are 0.75, so the interpolated scale stays 0.75 for the whole
         * flight.
         */
        val scaleSmall = Vec2(0.75f, 0.75f)
        val biasOffset = Vec2(-9f, 5f)
        /**
         * Takes the x of biasOffset minus 90, so -9 gives -99.
         */
        val angleOffset = biasOffset.values[0].toInt() - 90
        val rotationThrowOver = Vec2(143f, -540f)

        /**
         * Returns true once the sausage has settled; until track 0 is missing or complete it does
         * nothing. The first qualifying call turns off the slot's highlight and shows the sausage
         * actor at the slot position plus biasOffset; later calls decay its scale and height
         * toward their targets.
         */
        private fun moveSausage(scene: GrandpaDogPlay, dt: Float): Boolean {
            val track = scene.spineTracks[0]
            val sausage = checkNotNull(scene.sausageActor)
            if (track == null || track.isComplete) {
                val slotPosition = scene.skeleton.slotPosition("sosiska")
                if (sausage.isVisible) {
                    // Exponential approach: each frame keeps exp(-dt) of the gap, so dt 0.1 keeps
                    // about 90.5% and the scale falls slowly from where it started.
                    sausage.scale = (sausage.scale - 0.70312494f) * exp(-1f * dt) + 0.70312494f
                    val y1 = sausage.worldY
                    val y2 = (slotPosition.values[1] + biasOffset.values[1] + 6f)
                    sausage.worldY = y2 + (y1 - y2) * exp(-1f * dt)
                    // The settle test uses only the scale; the height keeps whatever gap is left.
                    if (abs(sausage.scale - 0.70312494f) < 0.01f)
                        return true
                }
                else {
                    scene.setHighlighted(false)
                    sausage.isVisible = true
                    sausage.worldPositionXY = slotPosition.plus(biasOffset)
                    sausage.worldZ = scene.actor.worldZ
                }
            }
            return false
        }

        private fun onSpineEvent(scene: GrandpaDogPlay, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            // Only events of type 5 named "stick" count; they set stickHeld so the throw actions
            // leave moveStick and start the flight.
            if (type == 5 && eventName == "stick") {
                // "stick" event of the throw animation
                scene.stickHeld = true
                scene.stickActor?.isVisible = true
            }
        }

        /**
         * Runs when the dog controller fires its events, clearing the flight and hiding the stick.
         */
        private fun onThrowDone(scene: GrandpaDogPlay) {
            scene.stickHeld = false
            scene.stickActor?.isVisible = false
        }
    }

    inner class Sausage(): SpineAction() {

        override fun getName(): String = "sausage"

        override fun update(dt: Float) {
            updateUntil(dt) {
                moveSausage(this@GrandpaDogPlay, dt)
            }
        }

        override fun start() {
            // The sausage toss uses up a throw just like a stick throw.
            throwCount--
            setHighlighted(true)
            val ct = colorTransform
            ct.components[0] = 0f
            ct.components[1] = 0f
            ct.components[2] = 0f
            // animations[2] is "dog/sosiska".
            playAnimation(0, animations[2], false)
        }

    }

    inner class PetHead(): SpineAction() {

        override fun getName(): String = "petHead"

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        /**
         * Points the grandpa at random targets, then plays "dog/pet_the_dog" once on track 0.
         */
        override fun start() {
            this@GrandpaDogPlay.setTarget(TrackActions.Mode.RANDOM)
            playAnimation(0, animations[1], false, false, false, 1f)
        }

    }

    inner class EndGame: SpineAction() {

        override fun getName(): String = "endGame"

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        /**
         * Hides any leftover stick and announces the end before queueing the exit.
         */
        override fun start() {
            this@GrandpaDogPlay.setTarget(TrackActions.Mode.RANDOM)
            stickActor?.isVisible = false
            eventBus.post(EventBus.Event("dog_fetch_finish", this@GrandpaDogPlay))
            runAction(ExitAction(true))
        }
    }

    /**
     * Reuses ThrowInMouth.start (throw animation, throw count, Spine listener) but flies the stick
     * past the dog to a point beside navigation node 5.
     */
    inner class ThrowOver(private val jumpAngle: Float): ThrowInMouth() {

        override fun getName() = "throwOver"

        override fun update(dt: Float) {
            if (isEndRequested) {
                runAction(ExitAction(true))
                return
            }
            if (stickHeld) {
                val a = Vec2(actor.worldX, actor.worldY)
                val position = a.plus(positionLeft)
                val endPosition = navigation.node(5).point().copy()
                // Shifts the landing x left by jumpAngle plus 40 and puts it at height 0; an angle
                // of 60 moves it 100 units left.
                endPosition.values[0] -= (jumpAngle + 40f)
                endPosition.values[1] = 0f
                // Progress grows linearly and is clamped, so the flight takes one second; at 0.5
                // the rotation is 143 - 683 * 0.5 = -198.5 degrees.
                progress += dt / 1f
                if (progress < 0f) progress = 0f
                if (progress > 1f) progress = 1f
                val p = position.plus(endPosition.minus(position).times(progress))
                val stick = checkNotNull(stickActor)
                stick.worldX = p.values[0]
                stick.worldY = p.values[1]
                stick.worldZ = actor.worldZ
                stick.scale = scaleSmall.values[0] + (scaleSmall.values[1] - scaleSmall.values[0]) * progress
                // Interpolates from rotationThrowOver x to y, read as degrees, then converts to
                // radians (pi/180).
                stick.rotation = (rotationThrowOver.values[0] + (rotationThrowOver.values[1] - rotationThrowOver.values[0]) * progress) * 0.017453292f
                // Unlike ThrowInMouth, arrival neither hides the stick nor posts a catch event.
                if (progress >= 1f) {
                    stickHeld = false
                    runAction(ExitAction(true))
                }
            }
            else
                moveStick(dt)
        }
    }

    /**
     * Before the "stick" event the stick follows the hand; after it the stick flies from beside
     * the grandpa to the dog's mouth, timed to the dog's own animation track.
     */
    open inner class ThrowInMouth: SpineAction() {

        override fun getName(): String = "throwInMouth"

        override fun update(dt: Float) {
            if (isEndRequested) {
                runAction(ExitAction(true))
                return
            }
            if (stickHeld) {
                // Move and rotate the stick towards the dog
                val dogController = checkNotNull(findDogController())
                val dogTrack = checkNotNull(dogController.spineTracks[0])
                val dogTime = dogTrack.trackTime
                val endTime = 30 / 30f // in seconds
                // When the dog is already past 1 s of track time, duration is zero or negative,
                // and the branch below sets progress to 1 at once.
                val duration = (endTime - dogTime) / dogTrack.timeScale
                val a = Vec2(actor.worldX, actor.worldY)
                val position = a.plus(positionLeft)
                val b = Vec2(dogController.actor.worldX, dogController.actor.worldY)
                val endPosition = b.minus(positionCenter)
                // Moves a share of the remaining distance equal to dt/duration. Duration is the
                // dog's time left until 1 s of track time, so the stick arrives as the dog reaches
                // that time, or at once when the dog is that far already. For example, dogTime 0.5,
                // timeScale 1 and dt 0.1 cover 20% of what is left.
                progress = if (duration > dt) progress + (1f - progress) * dt / duration else 1f
                val p = position.plus(endPosition.minus(position).times(progress))
                val stick = checkNotNull(stickActor)
                stick.worldX = p.values[0]
                stick.worldY = p.values[1]
                stick.worldZ = actor.worldZ
                stick.scale = scaleSmall.values[0] + (scaleSmall.values[1] - scaleSmall.values[0]) * progress
                stick.rotation = (rotationToMouth.values[0] + (rotationToMouth.values[1] - rotationToMouth.values[0]) * progress) * 0.017453292f
                // Arrival hides the stick and tells listeners the dog caught it.
                if (progress >= 1f) {
                    stickHeld = false
                    stick.isVisible = false
                    eventBus.post(EventBus.Event("dog_fetch_catch", this@GrandpaDogPlay))
                 }

            }
            else {
                // Exits after a finished or started flight, or as soon as the dog reports ready;
                // until then the stick stays with the hand.
                if (progress > 1e-6f || findDogController()?.isReady == true)
                    runAction(ExitAction(true))
                else
                    moveStick(dt)
            }
        }

        override fun start() {
            // An end request made before the action starts skips the throw and uses no throw
            // count.
            if (isEndRequested) {
                runAction(ExitAction(true))
                return
            }
            throwCount--
            progress = 0f
            stickHeld = false
            // animations[0] is "dog/throw_stick".
            val track = playAnimation(0, animations[0], false, true)
            if (track != null) {
                track.listener = { state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String ->
                    onSpineEvent(this@GrandpaDogPlay, state, type, entry, eventName)
                }
            }
            val dogController = checkNotNull(findDogController())
            // Clearing first leaves exactly one onThrowDone handler however many throws run.
            dogController.events.removeAll()
            dogController.events.add { onThrowDone(this@GrandpaDogPlay) }
        }
    }

    var stickActor: Actor? = null
        private set
    var sausageActor: Actor? = null
        private set
    private var throwCount = randomInRange(random, throwRange)
    /**
     * Fraction from 0 to 1 along the current stick flight, shared by ThrowInMouth and ThrowOver
     * and reset in start.
     */
    private var progress = 0f
    /**
     * True from the "stick" Spine event until arrival or onThrowDone.
     */
    private var stickHeld = false
    private var highlighted = true
    private val animations = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")
    private val dogActor get() = sceneController.actor
    /**
     * Public flag read by chooseAction and by the throw actions, which exit early once it is set.
     */
    var isEndRequested: Boolean = false

    override fun onInit() {
        super.onInit()
        // If the dog is not ready or not in view, the start event waits until the dog actor loads
        // and its script is put into mode 3; the plain cast there expects a ScriptDogController.
        if (findDogController() != null && isDogInView())
            eventBus.post(EventBus.Event("dog_fetch_start", this, actorIndex))
        else dogActor.whenLoaded {
            (dogActor.script as ScriptDogController).setMode(3)
            eventBus.post(EventBus.Event("dog_fetch_start", this, actorIndex))
        }
        // Both props loop their single animation with no mixing, at the same scale.
        stickActor = createSpineActor("stick", "animation", 0.78124994f) {
            it.spine.defaultMix = 0f
            it.spine.setAnimation(0, "animation", true)
        }
        sausageActor = createSpineActor("sosiska", "animation", 0.78124994f) {
            it.spine.defaultMix = 0f
            it.spine.setAnimation(0, "animation", true)
        }
    }

    /**
     * Posts the finish event on every disposal and frees both prop actors.
     */
    override fun onDispose() {
        super.onDispose()
        eventBus.post(EventBus.Event("dog_fetch_finish", this))
        stickActor?.dispose()
        sausageActor?.dispose()
    }

    /**
     * Checks run in order: end request, missing or unready dog, distance, then throws left; each
     * branch queues a complete sequence and returns.
     */
    override fun chooseAction() {
        val dog = findDogController()
        if (isEndRequested) {
            // Petting is added only when the dog is waiting; the rest matches the normal ending.
            if (dog?.isWaiting == true) {
                addAction(PetHead())
            }
            addAction(EndGame())
            addAction(RouteToNodeAction(2))
            addAction(PauseAction())
            addAction(TrackActions.ClearTracks())
            addAction(EndAction())
            return
        }
        if (dog == null)
            return
        if (!dog.isReady)
            return
        // Over 200 units apart horizontally, one of two throws is picked at random and its event
        // is posted right after queueing.
        if (abs(actor.worldX - dog.actor.worldX) > 200f) {
            // dog is far away
            val choice = random.nextInt(2)
            when (choice) {
                0 -> {
                    addAction(ThrowInMouth())
                    addAction(HideAction(false))
                    addAction(ExitAction(true))
                    eventBus.post(EventBus.Event("dog_fetch_jump", this))
                }
                1 -> {
                    addAction(Sausage())
                    addAction(HideAction(false))
                    addAction(ExitAction(true))
                    eventBus.post(EventBus.Event("dog_fetch_sausage", this))
                }
            }
            return
        }
        if (throwCount > 0) {
            val choice = random.nextInt(2)
            when (choice) {
                0 -> {
                    // This choice only posts an event and queues no action.
                    eventBus.post(EventBus.Event("dog_fetch_go_to_initial", this))
                }
                1 -> {
                    // The same angle goes to ThrowOver, which shifts its landing point by it, and
                    // to the event.
                    val angle = random.nextInt(-120, 120)
                    addAction(ThrowOver(angle.toFloat()))
                    addAction(HideAction(false))
                    addAction(ExitAction(true))
                    eventBus.post(EventBus.Event("dog_fetch_throwover_start", this, angle))
                }
            }
        }
        else {
            // no more throws
            eventBus.post(EventBus.Event("dog_fetch_pet", this))
            addAction(PetHead())
            addAction(EndGame())
            addAction(RouteToNodeAction(2))
            addAction(PauseAction())
            addAction(TrackActions.ClearTracks())
            addAction(EndAction())
        }
    }

    /**
     * The scene runs only with no dog controller, start flag 2 or a dog in view; otherwise it
     * stops at once.
     */
    override fun startAction() {
        if (findDogController() == null || hasStartFlag(2) || isDogInView()) {
            addAction(IntroAction())
            addAction(SetupAction())
            if (hasStartFlag(1)) {
                // With start flag 1 the actor is placed 30 units off node 1 instead of walking
                // there.
                val node = navigation.node(1)
                val v = node.point().offset(30f)
                actor.worldX = v.values[0]
                // The point's second value is used as the depth coordinate.
                actor.worldZ = v.values[1]
            }
            else {
                addAction(PauseAction())
                addAction(TrackActions.SetTrack(0))
                // Walking is added only when the mood allows it and nothing blocks it; the route
                // to node 1 is queued either way.
                if (mood.canWalk())
                    if (!isWalkBlocked())
                        addAction(WalkAction())
                addAction(RouteToNodeAction(1, Vec2(0f, 30f), true))
                addAction(ResetTrack(1))
            }
            addAction(ExitAction(true))
            setTarget(TrackActions.Mode.TARGET, dogActor)
            super.startAction()
        }
        else {
            stopAction()
        }
    }

    private fun isDogInView(): Boolean {
        val dogController = findDogController()
        // The dog counts as in view when its controller is not in state 4, it is at depth 350 or
        // less and its content is at least 90% opaque.
        return dogController != null && dogController.state != 4 && dogActor.worldZ <= 350f && dogActor.content.alpha >= 0.9f
    }

    private fun setHighlighted(value: Boolean) {
        highlighted = value
        // A factor of 1 or 0 on the "sosiska" slot switches the sausage drawn by the grandpa's
        // skeleton on or off; moveSausage turns it off when the separate sausage actor appears.
        val ct = createColorTransform(if (highlighted) 1f else 0f)
        spine.setSlotColorTransform("sosiska", ct)
    }

    private fun moveStick(dt: Float) {
        val stick = checkNotNull(stickActor)
        val track = checkNotNull(spineTracks[0])
        val trackTime = track.trackTime
        // The throw track's time is scaled so that 20/30 s gives 1; past that the stick is hidden.
        val v = MathUtils.inverseLerp(trackTime, 0f, 20 / 30f)
        if (v > 1f) {
            stick.isVisible = false
            return
        }
        else {
            val stickXY = stick.worldPositionXY
            val a = actor.worldPositionXY
            val b = a.plus(stickOffset)
            // Keeps exp(-4 dt) of the gap each frame; dt 0.1 keeps about 67%.
            val keep = exp(-dt * 4f)
            stick.worldPositionXY = b.plus(stickXY.minus(b).times(keep))
        }
    }

    private fun findDogController(): DogBehavior? {
        // Safe casts give null when the dog's script or behavior is not of the expected type.
        return (dogActor.script as? ScriptDogController)?.getBehavior() as? DogBehavior
    }

}
