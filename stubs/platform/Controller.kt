// Stand-in for the host's platform controller of a repository; Android and iOS support domain checks.
package platform

class Controller(val repositoryName: String) {
    fun isSupported(): Boolean = Platform.isAndroid() || Platform.isIos()

    companion object {
        fun create(repositoryName: String): Controller = Controller(repositoryName)
    }
}
