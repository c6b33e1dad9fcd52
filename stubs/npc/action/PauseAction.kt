// Stand-in for the engine's pause action: the actor stands still for a number of seconds.
package npc.action

open class PauseAction(private val seconds: Float = 0f) : TimedAction((seconds * 1000).toInt())
