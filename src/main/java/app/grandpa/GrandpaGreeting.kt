package app.grandpa

import npc.action.PlayAnimationAction
import scene.Actor

/**
 * Grandpa steps out to the path in front of the house, waves and bows to the passers-by, and goes
 * back in.
 */
class GrandpaGreeting(controller: VillageActorController, actor: Actor, flag: Int = 0) :
    GrandpaScene("grandpa_greeting", controller, actor, flag) {

    override fun setup() {
        queueIntro(3, controller.mood)
        addAction(PlayAnimationAction("greeting/wave"))
        addAction(PlayAnimationAction(if (random.nextBoolean()) "greeting/bow" else "greeting/wave"))
        queueWayHome()
        super.setup()
    }
}
