// Stand-in for the host's error reporting: it prints the error.
package telemetry

object ErrorReporter {
    fun report(e: Throwable) {
        System.err.println("error reported: $e")
    }
}
