// Stand-in for the engine's actor script: a script that runs a queue of actions on its actor, one at a time.
package character

import village.CommonStates
import geom.Vec2
import npc.action.TimedAction
import npc.action.WaitAction
import npc.action.BaseAction
import script.Script
import scene.Actor
import stage.Trace
import world.WalkGraph

open class ActorHelper(val view: Actor) : Script() {
    enum class Inertia { NORMAL, NO_INERTIA }

    var inertia = Inertia.NORMAL
    protected val actions = ArrayDeque<BaseAction>()
    @get:JvmName("currentActionValue")
    var currentAction: BaseAction? = null
        private set
    private var elapsedMs = 0L
    /** "walk" or "run": how moves go. */
    var moveMode = "walk"
    /** The speed factor of walking, running and animations. */
    var speedFactor = 1f
    val glActor get() = view

    fun getElapsedSeconds() = elapsedMs / 1000f

    /** The state the script is in: idle with nothing to do, waiting, or its action's. */
    fun getStateClass(): kotlin.reflect.KClass<*> = when (val a = currentAction) {
        null -> CommonStates.Idle::class
        is WaitAction, is TimedAction -> CommonStates.Waiting::class
        else -> a::class
    }
    /** The actor's animation tracks: spineTracks[n] is the entry playing on track n. */
    open val spineTracks get() = view.spineObject.state

    open fun walkGraph(): WalkGraph = WalkGraph.village

    /** Units a second along the walk graph in the current mode. */
    open fun moveSpeed() = (if (moveMode == "run") 200f else 80f) * speedFactor

    /** The animation a move plays in the current mode. */
    open fun walkAnimationName() = moveMode

    /** The animation a move plays on a leg heading [d]. */
    open fun walkAnimationFor(d: Vec2) = walkAnimationName()

    /** Plays [name] on the actor's [track], or queues it after what plays there. */
    open fun playAnimation(track: Int, name: String, loop: Boolean) = view.spineObject.setAnimation(track, name, loop)
    open fun queueAnimation(track: Int, name: String, loop: Boolean) = view.spineObject.addAnimation(track, name, loop)

    /** Plays the walk animation [name] as a move begins a leg. */
    open fun startWalk(name: String) {
        if (view.spineObject.state.getCurrent(0)?.animationName != name) playAnimation(0, name, true)
    }

    fun setLocation(p: Vec2) { view.worldPositionXZ = p }

    fun addAction(action: BaseAction) {
        actions.addLast(action)
    }

    fun clearActions() {
        actions.clear()
    }

    fun removeActionsIf(test: (BaseAction) -> Boolean) {
        actions.removeAll(test)
    }

    /** Called when the queue runs dry; an override queues what comes next. */
    open fun onQueueEmpty() {}

    /** Called as each action begins and after it ends. */
    protected open fun actionStarted(a: BaseAction) {}
    protected open fun actionFinished(a: BaseAction) {}

    override fun doStart() {
        Trace.print("${javaClass.simpleName} started")
    }

    override fun doTick(dt: Long) {
        elapsedMs += dt
        advance(dt)
    }

    override fun doFinish() {
        Trace.print("${javaClass.simpleName} finished")
    }

    /** Ticks the current action once; actions that end at once are chained in the same frame. */
    private fun advance(dt: Long) {
        var ticked = false
        repeat(64) {
            if (!isRunning) return
            val a = currentAction ?: run {
                if (actions.isEmpty()) onQueueEmpty()
                val next = actions.removeFirstOrNull() ?: return
                currentAction = next
                actionStarted(next)
                next.begin(this)
                next
            }
            if (!a.isFinished && !ticked) {
                a.tick(dt)
                ticked = true
            }
            if (!a.isFinished) return
            currentAction = null
            actionFinished(a)
        }
    }
}
