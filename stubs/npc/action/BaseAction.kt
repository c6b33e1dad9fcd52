// Stand-in for the engine's NPC action: one step of an actor script's queue.
package npc.action

import character.ActorHelper
import stage.Trace

open class BaseAction {
    lateinit var owner: ActorHelper
        private set
    var isFinished = false
        private set

    open fun getName(): String = javaClass.simpleName

    fun begin(owner: ActorHelper) {
        this.owner = owner
        Trace.print("${owner.javaClass.simpleName}: action ${getName()}")
        onStart()
        start()
    }

    fun tick(dt: Long) {
        onTick(dt.toFloat())
        update(dt.toFloat())
    }

    open fun onStart() {}
    open fun start() {}

    /** [dt] in milliseconds. */
    open fun onTick(dt: Float) {}
    open fun update(dt: Float) {}

    fun finish() {
        isFinished = true
    }
}
