/*
 * Tests the village dog's script controller in each of its modes. A Host builds a seeded world
 * with the dog and grandpa on one layer and posts the requested sticky states. It then sets the
 * controller's mode and starts it, so the first behavior already sees those states. Tests drive
 * time through the stage ticker and check the collected trace lines, the dog's position and the
 * current behavior.
 */
package street

import character.ActorHelper
import character.Flag
import events.EventBus
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scene.Actor
import scene.Container
import sound.SoundManager
import stage.Stage
import stage.Trace
import street.behavior.*
import world.WalkGraph
import world.World
import landscape.LandscapeContext
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** The dog on the village stand-in, its controller started in [mode] with the host's sticky [states]. */
private class Host(mode: Int, vararg states: String, answer: Int = -1, seed: Int = 7) {
    /**
     * Collects trace lines with the prefix up to "] " removed, as count searches them.
     */
    val lines = ArrayList<String>().also { l -> Trace.out = { l.add(it.substringAfter("] ")) } }
    val stage = Stage()
    /**
     * Seeding the world's random makes each run repeatable and lets the bench test try 20
     * different seeds.
     */
    val world = World(LandscapeContext(SoundManager()), baseZ = 100f, random = Random(seed))
    val bus = world.eventBus
    val layer = Container().also { stage.addChild(it) }
    val dog = LandscapeActor(world, "dog").also { it.worldX = 230f; it.worldZ = 180f; layer.addChild(it) }
    val grandpa = ActorHelper(Actor("grandpa").also { it.worldX = 420f; it.worldZ = 130f; layer.addChild(it) })
    val controller = ScriptDogController(dog)
    val asked = ArrayList<String>()

    /**
     * The sticky states are posted before the controller starts, so a behavior that subscribes
     * later still receives them as active.
     */
    init {
        for (s in states) bus.post(EventBus.Event(s, sticky = true))
        // Records which human each interaction request names, and answers with the given code when
        // answer is at least 0.
        bus.subscribe("interaction_request", object : EventBus.EventListener {
            override fun onEvent(e: Any?) {
                asked.add(((e as EventBus.Event).sender as HumanInteractionBehavior).getHuman().name)
                if (answer >= 0) bus.post(EventBus.Event("interaction_response", grandpa, code = answer))
            }
        })
        controller.setMode(mode)
        controller.start()
    }

    val behavior get() = controller.getBehavior()
    /**
     * Steps in 50 ms ticks for the given seconds and stops early once until returns true. Zero
     * seconds still runs one 50 ms step, as the stick test's run(0) relies on.
     */
    fun run(seconds: Int, until: () -> Boolean = { false }) = stage.ticker.run(maxOf(seconds * 1000L, 50), 50, until)
    fun count(text: String) = lines.count { text in it }
    /**
     * Every posted event has grandpa as its sender, and target carries a number where the event
     * takes one.
     */
    fun post(type: String, target: Any? = null) = bus.post(EventBus.Event(type, grandpa, target))
}

/**
 * Node 34 of the village graph is the bench position.
 */
private val bench = WalkGraph.village.node(34).position()

class DogTest {
    @Test
    fun `bench walk visits the benched humans, turns and ends on its way past the bench`() {
        // Each seed its first step: the dog reaches the bench, whether that step ends short of a node or past it.
        for (seed in 0 until 20) {
            val h = Host(1, "grandpa_bench", "grandma_bench", seed = seed)
            // The controller returning to mode 0 marks the end of the bench walk.
            h.run(600) { h.controller.mode == 0 }
            assertEquals(0, h.controller.mode)
            assertTrue(h.asked.isNotEmpty(), "seed $seed")
            assertEquals(1, h.count("turn to left"))
            assertEquals(1, h.count("BenchSitBehavior: action EndAction"))
            // The dog ends less than 50 to the right of the bench, facing direction 1, which
            // Turning names left.
            assertTrue(h.dog.worldX < bench.x + 50 && h.dog.direction == 1)
        }
    }

    @Test
    fun `bench visits each benched human right of the dog once, and nobody off the bench`() {
        val h = Host(1, "grandpa_bench")
        h.run(600) { h.controller.mode == 0 }
        assertEquals(1, h.count("HumanInteractionBehavior started"))
        assertEquals("GRANDPA", h.asked.distinct().single())
        // With no one on the bench, the dog never asks for an interaction.
        val none = Host(1)
        none.run(600) { none.controller.mode == 0 }
        assertTrue(none.asked.isEmpty())
    }

    @Test
    fun `digging at node 1 in a loop`() {
        val h = Host(2)
        h.run(10)
        assertEquals(WalkGraph.village.node(1).position().toString(), h.dog.worldPositionXZ.toString())
        assertTrue(h.count("animation idle/digs") >= 3)
    }

    @Test
    fun `flags 500 apart, the dog runs between them turning, and leaving the mode takes them away`() {
        val h = Host(4)
        val xs = ArrayList<Float>()
        // Records the dog's x each step and never stops early.
        h.run(30) { xs.add(h.dog.worldX); false }
        val flags = h.layer.children.filterIsInstance<Flag>()
        assertEquals(500f, flags[1].worldX - flags[0].worldX)
        assertEquals(flags[1].worldX, xs.max())
        // The farthest point comes before the dog's last stop at the first flag, so it ran back.
        assertTrue(xs.indexOf(xs.max()) < xs.lastIndexOf(flags[0].worldX))
        assertTrue(h.count("turn to left") >= 1 && h.count("turn to right") >= 1)
        assertTrue(h.dog.isLocked())
        // Leaving mode 4 takes effect at once: the flags are gone and the dog is unlocked.
        h.controller.setMode(2)
        assertTrue(h.layer.children.none { it is Flag })
        assertFalse(h.dog.isLocked())
    }

    @Test
    fun `asks, gives up after 30 s, a code 1 response starts the interaction, code 0 doesn't`() {
        val h = Host(5)
        // After 29 s without an answer the dog is still asking and has asked at least twice.
        h.run(29)
        assertTrue(h.behavior is HumanInteractionBehavior && h.asked.size >= 2)
        // The 30 s limit runs out within this second run, which returns the controller to mode 0.
        h.run(30) { h.controller.mode == 0 }
        assertTrue(h.lines.last { "HumanInteractionBehavior finished" in it }.isNotEmpty() && h.controller.mode == 0)
        assertEquals(0, h.count("interaction of dog"))
        val yes = Host(5, answer = 1)
        yes.run(3)
        assertEquals(1, yes.count("interaction of dog with GRANDPA started"))
        val no = Host(5, answer = 0)
        no.run(3)
        assertEquals(0, no.count("interaction of dog"))
    }

    @Test
    fun `music wait lasts while music plays and ends when it stops, a mode asked for meanwhile waits for it`() {
        val h = Host(6, "music_play")
        h.run(20)
        // The mode asked for while music plays does not replace the music wait. It starts only
        // once the music ends.
        h.controller.setMode(2)
        assertTrue(h.behavior is MusicWaitBehavior)
        h.bus.deactivate("music_play")
        h.run(10) { h.behavior is DiggingBehavior }
        assertEquals(2, h.controller.mode)
        assertTrue(h.behavior is DiggingBehavior)
    }

    @Test
    fun `bench walk sits while music plays, then walks on`() {
        val h = Host(1, "music_play")
        h.run(30)
        assertEquals(0, h.count("action move"))
        assertTrue(h.count("MusicWaitBehavior started") == 1 && h.count("animation idle/seat_start") == 1)
        h.bus.deactivate("music_play")
        h.run(15)
        assertTrue(h.count("MusicWaitBehavior finished") == 1 && h.count("BenchSitBehavior: action move") >= 1)
    }

    @Test
    fun `waits, then runs across from the left edge to node 22`() {
        val h = Host(7)
        // The dog is placed at the left edge as the mode starts, before any tick.
        assertEquals(-40f, h.dog.worldX)
        h.run(30)
        assertEquals("run", h.behavior?.moveMode)
        assertEquals(WalkGraph.village.node(22).position().toString(), h.dog.worldPositionXZ.toString())
    }

    @Test
    fun `seat animation, then short waits`() {
        val h = Host(8)
        h.run(6)
        assertEquals("animation idle/seat_default on track 0", h.lines.first { "animation" in it }.substringAfter(": "))
        assertEquals(1, h.count("animation"))
        assertTrue(h.count("action wait") >= 4)
    }

    @Test
    fun `stick game answers grandpa's events`() {
        val h = Host(3)
        val dog = h.behavior as DogBehavior
        // Target 0 starts the fetch; the dog is busy until it stands 300 to the right of grandpa.
        h.post("dog_fetch_start", 0)
        assertFalse(dog.isReady)
        h.run(20) { dog.isReady }
        assertEquals(h.grandpa.actor.worldX + 300, h.dog.worldX)
        var back = 0
        dog.events.add { back++ }
        h.post("dog_fetch_jump")
        assertFalse(dog.isReady)
        // A single 50 ms step is enough for the jump animation to start on track 0.
        h.run(0)
        assertEquals("fetch/jump", dog.spineTracks[0]?.animationName)
        h.run(20) { dog.isReady }
        // The listener added to events fires once, as the dog comes back to 80 right of grandpa.
        assertEquals(1, back)
        assertEquals(h.grandpa.actor.worldX + 80, h.dog.worldX)
        // With target 30 the dog runs no farther than 70 short of node 5.
        h.post("dog_fetch_throwover_start", 30)
        val xs = ArrayList<Float>()
        h.run(20) { xs.add(h.dog.worldX); dog.isReady }
        assertEquals(WalkGraph.village.node(5).position().x - 70, xs.max())
        h.post("dog_fetch_pet")
        assertTrue(dog.isWaiting)
        h.post("dog_fetch_finish")
        // State 4 is the value the behavior holds after dog_fetch_finish. The controller then ends
        // the behavior and returns to mode 0.
        assertEquals(4, dog.state)
        h.run(10) { h.controller.mode == 0 }
        assertTrue(!dog.isRunning && h.controller.mode == 0)
    }
}
