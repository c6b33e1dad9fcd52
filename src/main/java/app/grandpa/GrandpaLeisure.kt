/*
 * Walks grandpa to the bench at node 34 and sits him down. Each time the queue runs dry,
 * chooseAction adds one reading, page-turning or dozing animation. After 120 s, or once rain is
 * reported, he gets up and goes home. setup subscribes the scene to rain only after the base
 * setup.
 */
package app.grandpa

import emotion.Mood
import events.EventBus
import npc.action.PlayAnimationAction
import npc.action.SetModeAction
import npc.action.SpineAction
import scene.Actor

/**
 * Grandpa reads the paper on the bench, dozing off now and then when tired, until 120 s have
 * passed or it rains.
 */
class GrandpaLeisure(controller: VillageActorController, actor: Actor, private val mood: Mood, flag: Int = 0) :
    GrandpaScene("grandpa_leisure", controller, actor, flag), EventBus.EventListener {
    /**
     * Only the rain event sets this.
     */
    private var raining = false
    /**
     * Index 0 sits him down, and played in reverse it gets him up.
     */
    private val animations = arrayOf("bench/bench_sit", "leisure/read", "leisure/turn_page", "leisure/doze")

    override fun setup() {
        queueIntro(34, mood)
        addAction(PlayAnimationAction(animations[0]))
        super.setup()
        eventBus.subscribe("rain", this)
    }

    override fun chooseAction() {
        // The getup plays the sitting animation backwards on track 0 before the way home.
        if (raining || elapsed() > 120f) {
            addAction(object : SpineAction() {
                override val key get() = "getup"
                override fun start() { playAnimation(0, animations[0], false, false, true) }
                override fun update(dt: Float) = runOnTrack(0, dt)
            })
            queueWayHome()
            return
        }
        // A tired grandpa dozes 40% of the time. Otherwise nextInt(2) picks reading (1) or turning
        // the page (2) at equal odds.
        val next = if (mood.isTired() && random.nextFloat() < 0.4f) 3 else 1 + random.nextInt(2)
        addAction(PlayAnimationAction(animations[next]))
    }

    /**
     * Walking off from any bench animation turns through rotation/0.
     */
    override fun resolveWalkAnim(walkAnim: String, flag: Boolean) =
        if (walkAnim in animations) "rotation/0" else super.resolveWalkAnim(walkAnim, flag)

    override fun onEvent(e: EventBus.Event) {
        if (e.name != "rain") return
        raining = true
        // Switches to running, and the next choice sees raining and gets him up.
        addAction(SetModeAction("run"))
    }
}
