// Stand-in for the engine's sides: a random direction, 1 left or 2 right.
package core

object Side {
    fun random() = kotlin.random.Random.nextInt(1, 3)
}
