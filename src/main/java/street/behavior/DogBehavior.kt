package street.behavior

import character.Turning
import events.EventBus
import geom.Vec2
import npc.action.EndAction
import npc.action.LinearMoveAction
import npc.action.SetModeAction
import scene.Actor

/**
 * The dog's side of grandpa's stick game: it answers the dog_fetch_* events that grandpa's scene
 * posts, and grandpa's scene reads [isReady], [isWaiting] and [state] to choose its next throw.
 */
class DogBehavior(actor: Actor) : ActorBehavior(actor) {
    /** Callbacks run each time the dog is back and ready. */
    class Events {
        private val list = ArrayList<() -> Unit>()

        fun add(callback: () -> Unit) {
            list.add(callback)
        }

        fun removeAll() = list.clear()

        fun fire() = list.toList().forEach { it() }
    }

    val events = Events()
    var state = IDLE
        private set
    val isReady get() = state == READY
    val isWaiting get() = state == WAITING
    private var grandpa: Actor? = null

    override fun onActivate() {
        for (t in TYPES) eventBus().subscribe(t, this)
    }

    override fun onDeactivate() {
        for (t in TYPES) eventBus().unsubscribe(t, this)
    }

    override fun onEvent(e: EventBus.Event) {
        e.sender?.let { grandpa = it.actor }
        when (e.type) {
            "dog_fetch_start", "dog_fetch_go_to_initial" -> {
                begin(GOING)
                goTo(FAR)
                sit()
            }
            "dog_fetch_jump" -> {
                begin(FETCHING)
                playAnimation("fetch/jump")
                goTo(NEAR)
                sit()
            }
            // The stick reached the dog's mouth during the jump.
            "dog_fetch_catch" -> if (state == FETCHING) actor.spineObject.addAnimation(0, "fetch/catch", false)
            "dog_fetch_sausage" -> {
                begin(FETCHING)
                goTo(NEAR)
                playAnimation("fetch/eat")
                sit()
            }
            // The stick lands short of node 5 by the throw's angle plus 40.
            "dog_fetch_throwover_start" -> {
                begin(FETCHING)
                runTo(nodes().node(5).position().x - ((e.target as Int) + 40))
                playAnimation("fetch/pick_up")
                goTo(NEAR)
                sit()
            }
            "dog_fetch_pet" -> {
                begin(WAITING)
                goTo(NEAR)
                sit()
            }
            "dog_fetch_finish" -> {
                begin(GONE)
                playAnimation("idle/getting_up")
                addAction(EndAction())
            }
        }
    }

    override fun onQueueEmpty() {
        if (state != GOING && state != FETCHING) return
        state = READY
        events.fire()
    }

    private fun begin(state: Int) {
        this.state = state
        clearActions()
    }

    private fun runTo(x: Float) {
        addAction(SetModeAction("run"))
        addAction(LinearMoveAction(Vec2(x, checkNotNull(grandpa).worldZ)).also { it.isExact = true })
    }

    /** Runs to [dx] from grandpa and turns to him. */
    private fun goTo(dx: Float) {
        runTo(checkNotNull(grandpa).worldX + dx)
        addAction(Turning.Turn(if (dx > 0) 1 else 2))
    }

    private fun sit() = playAnimation("idle/seat_start", true)

    companion object {
        const val IDLE = 0
        const val GOING = 1
        const val READY = 2
        const val FETCHING = 3
        /** Out of the game: grandpa's scene counts the dog out of view. */
        const val GONE = 4
        const val WAITING = 5
        /** Grandpa's scene treats the dog as far away beyond 200 in x. */
        const val FAR = 300f
        const val NEAR = 80f
        private val TYPES = listOf(
            "dog_fetch_start", "dog_fetch_jump", "dog_fetch_catch", "dog_fetch_sausage", "dog_fetch_throwover_start",
            "dog_fetch_go_to_initial", "dog_fetch_pet", "dog_fetch_finish"
        )
    }
}
