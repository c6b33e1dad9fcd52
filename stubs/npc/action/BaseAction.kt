// Stand-in for the engine's NPC action: one step of an actor script's queue.
package npc.action

import character.ActorHelper
import stage.Trace

open class BaseAction {
    lateinit var owner: ActorHelper
        private set
    val script get() = owner
    var isFinished = false
        private set

    /** The action's name; its other names follow in a chain, so an override of any of them names it. */
    open fun getName(): String = describe()
    open fun describe(): String = getLabel()
    open fun getLabel(): String = key
    open val key: String get() = javaClass.simpleName

    fun begin(owner: ActorHelper) {
        this.owner = owner
        Trace.print("${owner.javaClass.simpleName}: action ${getName()}")
        onStart()
        start()
    }

    fun tick(dt: Long) = advance(dt / 1000f)

    /** Runs one frame of [dt] seconds. */
    fun advance(dt: Float) {
        onTick(dt)
        update(dt)
    }

    open fun onStart() {}
    open fun start() = enter()
    open fun enter() {}

    /** [dt] in seconds. */
    open fun onTick(dt: Float) {}
    open fun update(dt: Float) {}

    fun finish() {
        isFinished = true
    }
}
