// Stand-in for the engine's directions: 1 faces left, 2 faces right.
package util

object Directions {
    /** -1 or less is left (1), anything else right (2). */
    fun fromInt(side: Int) = if (side < 0) 1 else 2
    fun opposite(direction: Int) = if (direction == 1) 2 else 1
    /** -1 for left, 1 for right: the sign of x along the direction. */
    fun sign(direction: Int) = if (direction == 1) -1 else 1
    /** An actor's direction as the value another actor takes. */
    fun toDirection(direction: Int) = direction
}
