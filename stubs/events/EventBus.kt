// Stand-in for the host's event bus: listeners per event type, sticky events that stay active until removed.
package events

import character.ActorHelper

class EventBus {
    class Event(
        @get:JvmName("typeValue") val type: String,
        val sender: ActorHelper? = null,
        val target: Any? = null,
        val code: Int = 0,
        val sticky: Boolean = false
    ) {
        @get:JvmName("nameValue") val name get() = type
        @get:JvmName("sourceValue") val source get() = sender
        @get:JvmName("resultValue") val result get() = code
        fun getName() = type
        fun getType() = type
        fun getSource() = sender
        fun getResult() = code
    }

    interface EventListener {
        fun onEvent(e: Any?)
    }

    private val listeners = LinkedHashMap<String, MutableList<EventListener>>()
    private val active = LinkedHashMap<String, Event>()

    fun subscribe(type: String, listener: EventListener) {
        val list = listeners.getOrPut(type) { ArrayList() }
        if (listener !in list) list.add(listener)
        active[type]?.let { listener.onEvent(it) }
    }

    fun unsubscribe(type: String, listener: EventListener) {
        listeners[type]?.remove(listener)
    }

    fun unsubscribe(listener: EventListener) {
        for (list in listeners.values) list.remove(listener)
    }

    /** Subscribes [listener] to every event type. */
    fun subscribe(listener: EventListener) = subscribe(ANY, listener)
    fun register(type: String, listener: EventListener) = subscribe(type, listener)
    fun listen(type: String, listener: EventListener) = subscribe(type, listener)
    fun addListener(type: String, listener: EventListener) = subscribe(type, listener)
    fun unregister(listener: EventListener) = unsubscribe(listener)
    fun removeListener(listener: EventListener) = unsubscribe(listener)

    /** Drops the listeners of [type] and its sticky event. */
    fun removeListeners(type: String) {
        listeners.remove(type)
        active.remove(type)
    }

    /** Sends [e] to the listeners of its type; a sticky event also stays active for later subscribers. */
    fun post(e: Event) {
        if (e.sticky) active[e.type] = e
        for (l in listeners[e.type].orEmpty() + listeners[ANY].orEmpty()) l.onEvent(e)
    }

    fun dispatch(e: Event) = post(e)

    fun isActive(type: String) = type in active

    /** Ends a sticky event, as the host does when music stops or a bench is left. */
    fun deactivate(type: String) {
        active.remove(type)
    }

    private companion object {
        const val ANY = "*"
    }
}
