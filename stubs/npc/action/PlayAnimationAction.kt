// Stand-in for the engine's animation action: plays animations in turn on track 0 and ends when they have played through once.
package npc.action

open class PlayAnimationAction(val animations: List<String>, val loop: Boolean = false, val keep: Boolean = false) : SpineAction() {
    constructor(animation: String, loop: Boolean = false, keep: Boolean = false) : this(listOf(animation), loop, keep)

    val animation get() = animations.first()

    override val key get() = "play ${animations.joinToString()}"

    override fun enter() {
        playAnimation(0, animations.first(), loop)
        for (a in animations.drop(1)) queueAnimation(0, a, loop)
    }

    override fun update(dt: Float) {
        runOnTrack(0, dt)
    }
}
