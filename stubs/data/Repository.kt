// Stand-in for the host's data repository: it only records that it was started.
package data

class Repository {
    var starts = 0
        private set

    fun start() {
        starts++
    }

    fun repositoryName(): String = "main"
}
