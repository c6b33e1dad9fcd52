// Stand-in for the host's analytics event tracker: it keeps the events it is given.
package analytics

import rs.core.log

object Tracker {
    val events = mutableListOf<String>()

    fun logEvent(name: String, params: Map<String, String>?) {
        events.add(name)
        log("event: $name" + (params ?: ""))
    }
}
