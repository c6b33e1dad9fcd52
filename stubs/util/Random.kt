// Stand-in for the engine's seeded random: draws, rolls and ranges from one seed.
package util

class Random(seed: Int) {
    private val r = kotlin.random.Random(seed)

    fun nextInt(n: Int) = r.nextInt(n)
    fun nextInt(from: Int, until: Int) = r.nextInt(from, until)
    fun nextFloat() = r.nextFloat()
    fun nextBoolean() = r.nextBoolean()
    fun nextIndex(n: Int) = nextInt(n)
    fun roll(n: Int) = nextInt(n)
    fun randomRange(from: Int, until: Int) = nextInt(from, until)
}

/** A random number in [range], both ends included. */
fun randomInRange(random: Random, range: range.Range) = random.nextInt(range.min, range.max + 1)
