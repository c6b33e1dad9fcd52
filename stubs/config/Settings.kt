// Stand-in for the host's build settings (beta and debug builds), set by the start.
package config

object Settings {
    var isBeta = false
    var isDebug = false

    val debug: Boolean get() = isDebug
}
