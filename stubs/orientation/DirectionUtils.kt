// Stand-in for the engine's direction helper: an actor's direction as the value another actor takes.
package orientation

object DirectionUtils {
    fun toDirection(direction: Int) = direction
}
