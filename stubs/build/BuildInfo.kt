// Stand-in for the host's build info: the app's version name and build number.
package build

object BuildInfo {
    const val build = "1"

    fun versionName(): String = "1.0"
}
