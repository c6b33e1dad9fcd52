// Stand-in for the engine's random helper under its other name: a float between two bounds.
package randomness

object RandomUtils {
    fun randomRange(from: Float, until: Float) = random.RandomUtil.nextFloat(from, until)
}
