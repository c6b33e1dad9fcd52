// Stand-in for the engine's stand action: the actor stands still for one play of its stand animation.
package npc.action

class StandAction : PlayAnimationAction("idle/stand") {
    override fun getName() = "stand"
}
