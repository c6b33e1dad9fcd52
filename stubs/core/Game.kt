// Stand-in for the engine's game clock: the current time in milliseconds.
package core

object Game {
    fun currentTimeMillis() = System.currentTimeMillis()
    fun now() = currentTimeMillis()
}
