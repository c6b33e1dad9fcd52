// Stand-in for the host's event dispatcher: it hands each event to its listeners.
package rs.core.event

class EventDispatcher {
    private val listeners = mutableListOf<(Any?) -> Unit>()

    fun addListener(listener: (Any?) -> Unit) {
        listeners.add(listener)
    }

    fun dispatch(event: Any?) {
        for (l in listeners.toList()) l(event)
    }
}
