// Stand-in for the engine's directions: 1 faces left, 2 faces right.
package util

object Directions {
    /** -1 or less is left (1), anything else right (2). */
    fun fromInt(side: Int) = if (side < 0) 1 else 2
    fun opposite(direction: Int) = if (direction == 1) 2 else 1
}
