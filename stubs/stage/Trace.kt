// Stand-in for the host's view of the village: each thing a person would see or hear is reported as a line.
package stage

object Trace {
    /** Where the lines go; the start prints them, tests may collect them. Null stays silent. */
    var out: ((String) -> Unit)? = null

    /** Simulated milliseconds since the stage began. */
    var time = 0L

    fun print(line: String) {
        out?.invoke("[%7.2fs] %s".format(time / 1000f, line))
    }
}
