/*
 * Each time the scene picks its next actions, Grandpa keeps raking until the rain flag is set or
 * more than 120 s have passed; then he plays the finish clip and is sent home. The rain listener
 * only sets that flag.
 */
package app.grandpa

import emotion.Mood
import events.EventBus
import npc.action.PlayAnimationAction
import npc.action.SetModeAction
import scene.Actor

/**
 * Grandpa rakes the yard past the well until he has worked 120 s or it rains, when he hurries
 * home.
 */
class GrandpaYardWork(controller: VillageActorController, actor: Actor, private val mood: Mood, flag: Int = 0) :
    GrandpaScene("grandpa_yard_work", controller, actor, flag), EventBus.EventListener {
    private var raining = false

    override fun setup() {
        queueIntro(35, mood)
        addAction(PlayAnimationAction("yard_work/rake_start"))
        super.setup()
        eventBus.subscribe("rain", this)
    }

    override fun chooseAction() {
        if (raining || elapsed() > 120f) {
            addAction(PlayAnimationAction("yard_work/rake_finish"))
            queueWayHome()
            return
        }
        addAction(PlayAnimationAction("yard_work/rake", true))
        // When his mood is tired, about 3 in 10 passes also queue a sweat clip after the rake
        // loop.
        if (mood.isTired() && random.nextFloat() < 0.3f) addAction(PlayAnimationAction("mini_scene/sweat"))
    }

    override fun onEvent(e: EventBus.Event) {
        if (e.name != "rain") return
        // The walk home starts at the next chooseAction pass, but run mode is queued right away.
        raining = true
        addAction(SetModeAction("run"))
    }
}
