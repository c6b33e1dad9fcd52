package app.grandpa

import emotion.Mood
import npc.action.PlayAnimationAction
import scene.Actor

/**
 * Grandpa sweeps the yard by the barn, more rounds the more energy he has, wiping his brow when
 * tired, then goes back in.
 */
class GrandpaChores(controller: VillageActorController, actor: Actor, private val mood: Mood, flag: Int = 0) :
    GrandpaScene("grandpa_chores", controller, actor, flag) {

    override fun setup() {
        queueIntro(20, mood)
        addAction(PlayAnimationAction("chores/sweep_start"))
        repeat(2 + (mood.getEnergy() * 4).toInt()) {
            addAction(PlayAnimationAction("chores/sweep", true))
            if (mood.isTired()) addAction(PlayAnimationAction("mini_scene/sweat"))
        }
        addAction(PlayAnimationAction("chores/sweep_finish"))
        queueWayHome()
        super.setup()
    }
}
