// Stand-in for the host's analytics service: hands each event on to the tracker.
package telemetry

import analytics.Tracker

class Analytics {
    fun event(name: String) {
        Tracker.logEvent(name, null)
    }

    companion object {
        val instance = Analytics()
    }
}
