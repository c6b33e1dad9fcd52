// Stand-in for the engine's actor script: a script that runs a queue of actions on its actor, one at a time.
package character

import npc.action.BaseAction
import s7.Script
import scene.Actor
import stage.Trace
import world.WalkGraph

open class ActorHelper(val actor: Actor) : Script() {
    enum class Inertia { NORMAL, NO_INERTIA }

    var inertia = Inertia.NORMAL
    protected val actions = ArrayDeque<BaseAction>()
    var currentAction: BaseAction? = null
        private set
    private var elapsedMs = 0L
    /** "walk" or "run": how moves go. */
    var mode = "walk"
    /** The speed factor of walking, running and animations. */
    var speed = 1f

    fun getElapsedSeconds() = elapsedMs / 1000f

    /** The actor's animation tracks: spineTracks[n] is the entry playing on track n. */
    val spineTracks get() = actor.spineObject.state

    open fun walkGraph(): WalkGraph = WalkGraph.village

    /** Units a second along the walk graph in the current mode. */
    open fun moveSpeed() = (if (mode == "run") 200f else 80f) * speed

    /** The animation a move plays in the current mode. */
    open fun walkAnimationName() = mode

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
                next.begin(this)
                next
            }
            if (!a.isFinished && !ticked) {
                a.tick(dt)
                ticked = true
            }
            if (!a.isFinished) return
            currentAction = null
        }
    }
}
