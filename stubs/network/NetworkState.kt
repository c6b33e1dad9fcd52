// Stand-in for the host's network state, set by the start.
package network

object NetworkState {
    var available = true

    fun isAvailable(): Boolean = available
}
