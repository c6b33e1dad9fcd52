package app.grandpa

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The five scenes the controller names, each from its start method out of the house and back. */
class MissingScenesTest {
    /** Runs the scene that [begin] starts; checks it went from the house to [node] and back in. */
    private fun run(node: Int, vararg animations: String, rain: Boolean = false, begin: VillageActorController.() -> Unit) {
        val r = SceneRun()
        val scene = r.start(if (rain) 30 else null, begin).also { r.run(it) }
        val (v, lines, text) = Triple(r.v, r.lines, r.text)
        assertTrue(scene.isFinished, text)
        assertTrue(lines.indexOfFirst { "home_out" in it } < lines.indexOfFirst { "route to node $node" in it }, text)
        for (a in animations) assertTrue("animation $a" in text, a)
        assertTrue("home_in" in lines.dropLast(4).last { "animation" in it }, text)
        assertFalse(v.grandpa.isVisible)
        assertEquals(v.world.walkGraph.node(2).position().x, v.grandpa.worldX)
        assertTrue(v.controller.isTimerRunning())
    }

    @Test
    fun greeting() = run(3, "greeting/wave") { startGreetAction(0) }

    @Test
    fun chores() = run(20, "chores/sweep_start", "chores/sweep", "chores/sweep_finish") { startChores(0) }

    @Test
    fun yardWork() = run(35, "yard_work/rake", "yard_work/rake_finish", rain = true) { startYardWork(0) }

    @Test
    fun leisure() = run(34, "bench/bench_sit", rain = true) { startLeisure(0) }

    @Test
    fun catScene() {
        val spots = listOf(20, 1, 36, 3)
        for (dir in 0..3) run(spots[dir], listOf("cat/pet", "cat/feed", "cat/play", "cat/call")[dir]) { startCatScene(dir, 0) }
    }
}
