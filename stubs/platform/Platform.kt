// Stand-in for the host platform: the OS it runs on (set by the start) and the app's version.
package platform

import build.BuildInfo

object Platform {
    var os = "android"

    fun isAndroid(): Boolean = os == "android"

    fun isIos(): Boolean = os == "ios"

    fun isWeb(): Boolean = os == "web"

    fun getVersion(): String = BuildInfo.versionName()

    fun getBuild(): String = BuildInfo.build
}
