// Stand-in for the host's resource loader: it only records that it was started.
package loader

object Loader {
    var starts = 0
        private set

    fun start() {
        starts++
    }
}
