package street.behavior

import app.grandpa.GrandpaDogPlay
import character.ActorHelper
import events.EventBus
import npc.action.MoveAction
import npc.action.PlayAnimationAction
import scene.Actor

/**
 * The dog's side of grandpa's stick game: it comes to grandpa and is ready; after a throw it runs
 * for the stick or sausage and brings it back; when petted it waits; it ends with the game. A dog
 * kept waiting [PATIENCE_MS] for a throw asks grandpa to end the game.
 */
class DogBehavior(actor: Actor) : ActorHelper(actor), EventBus.EventListener {
    /** Callbacks run each time the dog is back with what was thrown. */
    class Events {
        private val list = ArrayList<() -> Unit>()
        fun add(f: () -> Unit) { list.add(f) }
        fun removeAll() = list.clear()
        fun dispatch() = list.toList().forEach { it() }
    }

    var isReady = false
        private set
    var isWaiting = false
        private set
    /** 4 while the dog is away from the game. */
    var state = 0
        private set
    val events = Events()
    val spineTracks get() = Array(2) { actor.spineObject.state.getCurrent(it) }
    private val bus get() = actor.landscapeView.getLandscape().getWorld().eventBus
    private var game: GrandpaDogPlay? = null

    override fun doStart() {
        super.doStart()
        bus.subscribe(this)
    }

    override fun doFinish() {
        bus.unsubscribe(this)
        super.doFinish()
    }

    override fun onEvent(e: Any?) {
        val type = (e as? EventBus.Event)?.type ?: return
        (e.sender as? GrandpaDogPlay)?.let { game = it }
        when (type) {
            "dog_fetch_start", "dog_fetch_go_to_initial" -> comeBack(1)
            "dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_throwover_start" -> fetch(if (type == "dog_fetch_throwover_start") 5 else 1)
            "dog_fetch_pet" -> isWaiting = true
            "dog_fetch_finish" -> finish()
        }
    }

    private fun comeBack(node: Int) {
        isReady = false
        clearActions()
        addAction(MoveAction(node, MoveAction.MoveState.MOVE_OFFSET).also { it.setOffset(geom.Vec2(60f, 30f)) })
        addAction(Ready())
    }

    private fun fetch(node: Int) {
        isReady = false
        moveMode = "run"
        clearActions()
        addAction(MoveAction(node))
        addAction(PlayAnimationAction("catch"))
        addAction(MoveAction(1, MoveAction.MoveState.MOVE_OFFSET).also { it.setOffset(geom.Vec2(60f, 30f)) })
        addAction(Ready())
    }

    private inner class Ready : npc.action.BaseAction() {
        override fun start() {
            moveMode = "walk"
            actor.spineObject.setAnimation(0, "sit", true)
            events.dispatch()
            isReady = true
            finish()
        }
    }

    override fun onQueueEmpty() {
        if (isReady) addAction(GiveUp())
    }

    private inner class GiveUp : npc.action.WaitAction(PATIENCE_MS) {
        override fun update(dt: Float) {
            super.update(dt)
            if (isFinished) game?.isEndRequested = true
        }
    }

    private companion object {
        const val PATIENCE_MS = 15000
    }
}
