// Stand-in for the engine's wall clock: the current time in milliseconds.
package time

object Clock {
    fun now() = core.Game.currentTimeMillis()
}
