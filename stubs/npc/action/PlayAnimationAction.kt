// Stand-in for the engine's animation action: plays one animation on track 0 and ends when it has played through once.
package npc.action

open class PlayAnimationAction(val animation: String, val loop: Boolean = false, val keep: Boolean = false) : SpineAction() {
    override fun getName() = "play $animation"

    override fun start() {
        playAnimation(0, animation, loop)
    }

    override fun update(dt: Float) {
        runOnTrack(0, dt)
    }
}
