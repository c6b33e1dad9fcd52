package street.behavior

import character.ActorHelper
import events.EventBus
import geom.Vec2
import kotlin.math.floor
import npc.action.BaseAction
import npc.action.HideAction
import npc.action.MoveAction
import npc.action.PlayAnimationAction
import npc.action.SpineAction
import npc.action.WaitAction
import script.Script
import scene.Actor
import stage.Trace
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A behaviour of a village actor: the action queue of [ActorHelper] with the hooks and helpers
 * that the behaviours share. A behaviour may hand the actor to another one, queued
 * ([startBehavior]) or at once ([startSubBehavior]); its own queue waits meanwhile.
 */
/** The actor a behaviour plays. */
val ActorHelper.actor get() = view

open class ActorBehavior(actor: Actor) : ActorHelper(actor), EventBus.EventListener {
    /** Sets the idle pose. */
    class Idle : SpineAction() {
        override fun getName() = "idle"

        override fun start() {
            playAnimation(0, IDLE, true)
            finish()
        }
    }

    /** Waits for the end of the current cycle of the animation on track 0, then [cycles] more. */
    class Wait(private val cycles: Int) : SpineAction() {
        private var end = 0f

        override fun getName() = "wait for the cycle end + $cycles"

        override fun start() {
            val e = owner.actor.spineObject.state.getCurrent(0) ?: return finish()
            end = if (e.loop) (floor(e.trackTime / e.animationEnd) + 1 + cycles) * e.animationEnd else e.animationEnd
        }

        override fun update(dt: Float) {
            if ((owner.actor.spineObject.state.getCurrent(0)?.trackTime ?: end) >= end) finish()
        }
    }

    /** Runs [behavior] on the owner's ticker and ends when it has ended. */
    private class Run(val behavior: Script, private val onDone: (() -> Unit)?) : BaseAction() {
        override fun getName() = "run ${behavior.javaClass.simpleName}"

        override fun start() {
            behavior.setTicker(owner.ticker)
            behavior.start()
        }

        override fun update(dt: Float) {
            if (behavior.isRunning) return
            onDone?.invoke()
            finish()
        }
    }

    /** False: the dog's controller lets this behaviour end before it switches modes. */
    var isInterruptible = true
    private var sub: Script? = null

    open fun onStart() {}
    open fun onFinish() {}
    /** Called when a sub-behaviour has handed the actor back. */
    open fun onIdle() {}
    open fun onActivate() {}
    open fun onDeactivate() {}
    open fun onEvent(e: EventBus.Event) {}

    override fun onEvent(e: Any?) {
        if (e is EventBus.Event) onEvent(e)
    }

    fun owner() = actor as LandscapeActor
    fun world() = owner().world
    fun nodes() = walkGraph()
    fun container() = checkNotNull(actor.parent)
    fun eventBus() = world().eventBus
    fun eventTarget(): Any = actor
    fun random() = world().random
    fun elapsedSeconds() = getElapsedSeconds()
    /** The side (1 left, 2 right) that the actor heads for. */
    fun flagSide() = actor.direction

    fun setDirection(direction: Int) {
        actor.direction = direction
    }

    fun setIdle() {
        actor.spineObject.setAnimation(0, IDLE, true)
    }

    /** The actor's art faces the other way: the host's renderer reads that, nothing here does. */
    fun setFlipped(value: Boolean) {}

    /** Queues a walk to [node] plus ([dx], [dz]). */
    fun addMoveAction(node: Int, dx: Float, dz: Float) {
        addAction(MoveAction(node, MoveAction.MoveState.MOVE_OFFSET).also { it.setOffset(Vec2(dx, dz)) })
    }

    fun playAnimation(name: String, loop: Boolean = false) = addAction(PlayAnimationAction(name, loop))

    fun waitFor(ms: Long) = addAction(WaitAction(ms.toInt()))

    /** Queues [behavior]: when its turn comes it runs on this actor until it ends, then [onDone] is called. */
    fun startBehavior(behavior: Script, onDone: (() -> Unit)? = null) = addAction(Run(behavior, onDone))

    fun playWithCallback(behavior: Script) = startBehavior(behavior)

    /** Hands the actor to [behavior] at once; this behaviour's queue waits until it ends, then [onIdle] is called. */
    fun startSubBehavior(behavior: Script) {
        sub = behavior
        behavior.setTicker(ticker)
        behavior.start()
    }

    fun subBehavior() = sub

    override fun doStart() {
        super.doStart()
        onActivate()
        onStart()
    }

    override fun doTick(dt: Long) {
        sub?.let {
            if (it.isRunning) return
            sub = null
            onIdle()
        }
        super.doTick(dt)
    }

    override fun doFinish() {
        end()
        super.doFinish()
    }

    override fun doCancel() {
        end()
        Trace.print("${javaClass.simpleName} cancelled")
    }

    private fun end() {
        (currentAction as? Run)?.behavior?.cancel()
        sub?.cancel()
        onDeactivate()
        onFinish()
    }

    companion object {
        const val IDLE = "idle"

        /** Shows the actor ([hidden] false) or hides it: the engine's hide action. */
        fun Visibility(hidden: Boolean) = HideAction(hidden)
    }
}
