// Stand-in for the host platform: the OS it runs on (set by the start), the app's version and the seed of random draws.
package platform

import build.BuildInfo

object Platform {
    var os = "android"

    fun isAndroid(): Boolean = os == "android"

    fun isIos(): Boolean = os == "ios"

    fun isWeb(): Boolean = os == "web"

    fun getVersion(): String = BuildInfo.versionName()

    fun getBuild(): String = BuildInfo.build

    /** The seed of the host's random draws. */
    var seed = System.nanoTime().toInt()

    fun randomSeed() = seed
}
