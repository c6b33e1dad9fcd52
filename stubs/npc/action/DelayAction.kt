// Stand-in for the engine's delay action: a wait of a number of milliseconds.
package npc.action

class DelayAction(ms: Int) : WaitAction(ms)
