/*
 * Tests a village creature's bounce and the sound its phrases make. Each creature is built on a
 * shared stage and landscape context and added to the stage, so the stage's ticker drives it.
 * Every trace line is gathered with its text up to "] " cut off, and the tests compare those
 * lines.
 */
package street

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sound.SoundManager
import stage.Stage
import stage.Trace
import street.creature.StreetCreatureContext
import street.creature.VillageCreature
import world.World
import landscape.LandscapeContext
import landscape.LandscapeView

class CreatureTest {
    /**
     * Replaces the global trace sink, so each test instance collects only the lines printed after
     * it was built.
     */
    private val lines = ArrayList<String>().also { l -> Trace.out = { l.add(it.substringAfter("] ")) } }
    private val stage = Stage()
    private val context = LandscapeContext(SoundManager())

    /**
     * baseZ is the World's reference depth, against which the sound test's distances are set; NaN
     * gives a world with no usable base.
     */
    private fun creature(x: Float, z: Float, baseZ: Float = 100f) =
        VillageCreature(StreetCreatureContext(LandscapeView(stage, context), World(context, baseZ = baseZ))).also {
            it.worldX = x
            it.worldZ = z
            stage.addChild(it)
        }

    @Test
    fun `bounce rises after the delay in a triangle and returns exactly to its base`() {
        val c = creature(0f, 100f)
        c.worldY = 0.3f
        c.setBubbleDelay(100f)
        c.startBubble()
        // Sixteen ticks of 25 ms span 400 ms, and worldY is sampled after each tick.
        val ys = (1..16).map { stage.ticker.tick(25); c.worldY }
        // The first four samples, up to 100 ms, are still inside the bubble delay, so the height
        // stays at its base.
        assertEquals(listOf(0.3f, 0.3f, 0.3f, 0.3f), ys.take(4))
        // The peak comes on the ninth tick, 40 above the base of 0.3.
        assertEquals(40.3f, ys[8], 1e-4f)
        // Equal heights two ticks either side of the peak show that the rise and the fall are
        // symmetric.
        assertEquals(ys[6], ys[10], 1e-4f)
        assertEquals(0.3f, ys.last())
    }

    @Test
    fun `phrase volume falls with the square of distance, pan follows the screen, nothing without phrases or sounds`() {
        // With baseZ 100, z 200 is twice as far, which gives a volume of 1/2² = 0.25.
        val c = creature(900f, 200f)
        c.phrases = arrayOf("hello")
        c.speak()
        creature(0f, 50f).also { it.phrases = arrayOf("hi") }.speak()
        creature(600f, 400f, Float.NaN).also { it.phrases = arrayOf("hi") }.speak()
        c.phrases = null
        // Without phrases, speak prints no sound line.
        c.speak()
        c.phrases = arrayOf("hello")
        // Without a sound manager, speak prints nothing either, so only three lines are expected.
        context.sound = null
        c.speak()
        assertEquals(listOf("sound core/hello volume 0.25 pan 0.50", "sound core/hi volume 1.00 pan -1.00",
            "sound core/hi volume 1.00 pan 0.00"), lines)
    }
}
