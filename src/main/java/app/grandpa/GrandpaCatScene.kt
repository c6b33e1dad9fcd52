package app.grandpa

import emotion.Mood
import npc.action.PlayAnimationAction
import scene.Actor

/**
 * Grandpa and the cat, in one of four variants by [dir]: 0 pets the cat that waits by the barn, 1
 * feeds it by the fence, 2 plays with it on the lawn, 3 calls it from the doorstep.
 */
class GrandpaCatScene(controller: VillageActorController, actor: Actor, private val dir: Int, private val mood: Mood, flag: Int = 0) :
    GrandpaScene("grandpa_cat", controller, actor, flag) {
    private val spots = arrayOf(20, 1, 36, 3)
    private val animations = arrayOf("cat/pet", "cat/feed", "cat/play", "cat/call")

    override fun setup() {
        queueIntro(spots[dir], mood)
        repeat(if (dir == 2) 2 + random.nextInt(3) else 1 + random.nextInt(2)) {
            addAction(PlayAnimationAction(animations[dir]))
        }
        if (mood.isCheerful()) addAction(PlayAnimationAction("joy/joy_jump"))
        queueWayHome()
        super.setup()
    }
}
