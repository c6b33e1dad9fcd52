// Stand-in for the engine's random helper: a float between two bounds.
package random

object RandomUtil {
    fun nextFloat(from: Float, until: Float) = from + kotlin.random.Random.nextFloat() * (until - from)
    fun randomRange(from: Float, until: Float) = nextFloat(from, until)
}
