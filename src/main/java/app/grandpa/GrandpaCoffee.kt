/*
 * Runs a scripted scene in which the actor walks to route node 34, sits on a bench and plays
 * coffee animations beside a separate cup spine until chooseAction sends him away. onStart queues
 * the arrival actions, attaches the cup, subscribes to "rain" and posts a sticky "grandpa_coffee"
 * event. Each call to chooseAction adds either another random CoffeeAction or the get-up-and-leave
 * sequence. A "rain" event sets rainy, drops queued CoffeeActions and switches to run mode, so the
 * next chooseAction leaves. setCoffeeOn keeps coffeeOn in step with whether the cup spine is
 * attached.
 */
package app.grandpa

import scene.Actor
import events.EventBus.Event
import events.EventBus.EventListener
import geom.Vec2
import kotlin.math.max
import kotlin.math.min
import emotion.Mood
import npc.action.EndAction
import npc.action.MoveAction
import npc.action.MoveAction.MoveState
import npc.action.PauseAction
import npc.action.RouteToNodeAction
import npc.action.SetModeAction
import npc.action.SpineAction
import rs.lib.mp.spine.SpineObject
import script.TrackActions

/**
 * Grandpa drinks coffee on a bench until the scene is 180 s old or a "rain" event arrives.
 */
class GrandpaCoffee(controller: VillageActorController, actor: Actor, private val mood: Mood, flags:Int = 0):GrandpaScene("grandpa_coffee", controller, actor, flags), EventListener {

    /**
     * Cup spine loaded in onLoad; onTick drives its track 1 alpha and onDispose disposes it.
     */
    private var cupActor:Actor? = null
    /**
     * Mirrors whether the cup spine is attached, so setCoffeeOn can skip repeated calls.
     */
    private var coffeeOn = false
    /**
     * Time scale returned for the names in animations; a speedBase of 4 gives 0.25.
     */
    private val scale = 1f/speedBase
    private var rainy = false
    /**
     * Index 0 is the bench sit, which the walk, transition, sit and get-up logic all use; indices
     * 1 to 3 are the coffee loops played by CoffeeAction.
     */
    private val animations = arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")

    init {
        this.interactive = false
        this.setShadowScale(0.65f)
        displayChildren.add(createGround())
    }

    override fun onLoad() {
        super.onLoad()
        // Track 0 loops "idle", and track 1 loops "idle_walk" at alpha 0 so that onTick can fade
        // it in.
        cupActor = loadSpine("cup_of_coffee", "idle", 1f) {
            getSpineObject()?.defaultMix = 0.5f
            getSpineObject()?.setAnimation(0, "idle", true)
            getSpineObject()?.setAnimation(1, "idle_walk", true)?.alpha = 0f
        }
    }

    /**
     * Leaving the bench sit backwards walks with "rotation/0", and forwards with no walk
     * animation; every other animation defers to the base class.
     */
    override fun walkAnimationFor(anim: String, isBack: Boolean): String? {
        if (anim == animations[0]) {
            if (isBack) return "rotation/0"
            else return null
        }
        return super.walkAnimationFor(anim, isBack)
    }

    override fun onEvent(e: Any?) {
        onRainEvent(e as Event)
    }

    fun onRainEvent(e: Event) {
        if (e.name == "rain") {
            rainy = true
            // Dropping the queued CoffeeActions lets the next chooseAction reach the leave branch.
            removeActionsIf { it is CoffeeAction }
            addAction(SetModeAction("run"))
        }
    }

    /**
     * Bench sit to itself blends in 0.1 s, and any switch into bench sit or "coffee/idle_sniff"
     * cuts with 0. For example, "coffee/idle" to "coffee/idle_sniff" returns 0, while
     * "coffee/idle" to "coffee/idle2" uses the base duration. Because the same-animation check
     * runs first, bench sit to bench sit gets 0.1, not 0.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == next) {
            if (cur == this.animations[0])
                return 0.1f
        }
        if (listOf(this.animations[0], this.animations[3]).contains(next)) return 0f
        return super.getTransitionDuration(cur, next)
    }

    override fun chooseAction() {
        if (rainy || elapsedTime > 180) {
            addAction(GetUpTask())
            addAction(RouteToNodeAction(2))
            addAction(PauseAction())
            addAction(TrackActions.ClearTracks())
            addAction(EndAction())
        }
        else {
            // The index from randomRange(1, 4) starts past the bench sit at index 0.
            addAction(CoffeeAction(random.randomRange(1, 4)))
        }
    }

    inner class CoffeeAction(private val index: Int):SpineAction() {

        override fun describe(): String {
            return label
        }
        private val label = "action($index)"

        override fun update(t: Float) {
            this.playOnTrack(0, t)
            applyProgress(t)
        }

        override fun start() {
            // Detaches the cup spine through setCoffeeOn; this does nothing if the cup is already
            // off.
            setCoffeeOn(false)
            this@GrandpaCoffee.setAnimation(0, animations[index], false)
        }
    }

    override fun onDispose() {
        cupActor?.dispose()
        removeSpine("cup_of_coffee")
        eventBus.unsubscribe(this)
        eventBus.removeListeners("grandpa_coffee")
        super.onDispose()
    }

    override fun onStart() {
        addAction(IntroAction())
        addAction(SetupAction())
        // The X offset is measured from the actor object and Z is a fixed 65; both branches end at
        // node 34 shifted by this amount.
        val offset = Vec2(measure(actorObject), 65f)
        // Flag 1 places the actor at the bench at once; otherwise he pauses, may walk, and then
        // moves there.
        if (this.hasFlag(1)) {
            val dest: Vec2 = this.route().node(34).position()
            actorObject.setWorldPositionXZ(dest.plus(offset))
        } else {
            this.addAction(PauseAction())
            this.addAction(TrackActions.SetTrack(0))
            if (mood.enabled && !isWalkingBlocked) {
                addAction(WalkAction())
            }
            val moveAction: MoveAction = MoveAction(34, MoveState.MOVE_OFFSET)
            moveAction.setOffset(offset)
            this.addAction(moveAction)
        }
        this.addAction(SitTask())
        // Index 3 is "coffee/idle_sniff", which getTransitionDuration enters with no blend.
        this.addAction(CoffeeAction(3))
        // coffeeOn starts false, so this call attaches the cup spine.
        setCoffeeOn(true)
        super.onStart()
        // Listens for "rain" through onEvent and announces the scene under "grandpa_coffee";
        // onDispose undoes both.
        eventBus.subscribe("rain", this)
        eventBus.post(Event("grandpa_coffee", this, sticky = true))
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        // Clamps pose.progress()/1.5 to 0..1 and uses it as the cup's track 1 alpha: a progress of
        // 0.75 gives 0.5, 3 gives 1, and a negative value gives 0.
        cupActor?.spineObject?.state?.getCurrent(1)?.alpha = min(max(0f, pose.progress()/1.5f), 1f)
    }

    /**
     * Returns null until onLoad has loaded the cup spine, so callers use safe calls.
     */
    private fun getSpineObject(): SpineObject? {
        return cupActor?.spineObject
    }

    override fun getTimeScale(track: Int, animation: String): Float {
        return if (this.animations.contains(animation)) {
            scale
        } else super.getTimeScale(track, animation)
    }

    /**
     * Adds or removes the "cup_of_coffee" spine only when the state changes, so repeated calls
     * never attach or remove it twice.
     */
    private fun setCoffeeOn(on:Boolean) {
        if (on == coffeeOn) return
        coffeeOn = on
        if (on)
            this.addSpine(1, 0, "cup_of_coffee", null, 1.0F, 1.0F, Vec2(10.0F, 0.0F), Vec2(0f), 0f, 0f)
        else
            removeSpine("cup_of_coffee")
    }

    inner class SitTask:SpineAction() {

        override fun describe(): String {
            return label
        }
        private val label = "sit"

        override fun update(t: Float) {
            this.playOnTrack(0, t)
            applyProgress(t)
        }

        override fun start() {
            this@GrandpaCoffee.setAnimation(0, animations[0], false)
        }
    }

    inner class GetUpTask:SpineAction() {

        override fun describe(): String {
            return label
        }
        private val label = "getup"

        override fun update(t: Float) {
            this.playOnTrack(0, t)
            applyProgress(t)
        }

        override fun start() {
            setCoffeeOn(true)
            // Turns the cup back on and replays the bench sit, passing two extra flags to
            // setAnimation.
            this@GrandpaCoffee.setAnimation(0, animations[0], false, false, true)
        }
    }

    companion object
}
