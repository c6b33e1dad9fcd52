// Stand-in for the engine's facing directions: 1 faces left, 2 faces right.
package common

object Direction {
    /** -1 for left, 1 for right: the sign of x along the direction. */
    fun sign(direction: Int) = if (direction == 1) -1 else 1

    fun opposite(direction: Int) = if (direction == 1) 2 else 1
}
