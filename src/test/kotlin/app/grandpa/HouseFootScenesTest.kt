/*
 * Tests grandpa's scenes at the house and on foot by building a Village, starting its controller
 * through start, calling one start method and advancing simulated time with runUntil. Every trace
 * line is stored in lines and then passed to onLine, a hook that tests set to capture grandpa's
 * position at a given clip or to bring rain at a chosen moment. seq, node and at read node
 * numbers, node positions and timestamps back out of those lines, and assertHome checks that a
 * scene ended with grandpa back inside. start clears lines and replaces v, so a test may start
 * several scenes in turn, but onLine keeps its value until a test reassigns it.
 */
package app.grandpa

import character.ActorHelper
import config.Settings
import events.EventBus
import example.Village
import geom.Vec2
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stage.Trace

/** Grandpa's scenes at the house and on foot, each from its start method. */
class HouseFootScenesTest {
    /**
     * Holds the lines traced since the last start; text joins them for substring checks that span
     * lines and for failure messages.
     */
    private val lines = ArrayList<String>()
    private val text get() = lines.joinToString("\n")
    private lateinit var v: Village
    /**
     * Runs on each trace line after it is stored; it does nothing until a test sets it, and it
     * must be set before start to see that scene's lines.
     */
    private var onLine: (String) -> Unit = {}

    /** The village as the start builds it, the controller started (frozen for a start method), then [begin]. */
    private fun start(hour: Int = 12, records: List<Int> = emptyList(), frozen: Boolean = true, begin: VillageActorController.() -> Unit = {}): GrandpaScene? {
        // Cleared first, so each scene's assertions see only its own lines.
        lines.clear()
        v = Village("summer", 20f, Float.NaN, hour, records)
        // Trace.out is global, so it is pointed at this instance's list again on every start.
        Trace.out = { l: String -> lines.add(l); onLine(l) }
        // The frozen flag is set only while the controller starts and is reset before begin, so
        // the scene under test runs unfrozen; with frozen false the controller's own start may
        // already pick a scene, which the chicken test relies on.
        Settings.isFrozen = frozen
        v.controller.start()
        Settings.isFrozen = false
        v.controller.begin()
        // Null when begin left no GrandpaScene current; callers that use !! fail right here.
        return v.controller.getCurrentScript() as? GrandpaScene
    }

    /**
     * The limit is given in simulated milliseconds, so the default 5 minutes becomes 300,000 ms;
     * the run stops early once until holds.
     */
    private fun runUntil(minutes: Int = 5, until: () -> Boolean = { false }) = v.stage.ticker.run(minutes * 60_000L, until = until)
    /**
     * Collects the first capture group from each matching line, in order; "move to node (\\d+)"
     * over the trace yields node numbers as strings.
     */
    private fun seq(regex: String, from: List<String> = lines) = from.mapNotNull { Regex(regex).find(it)?.groupValues?.get(1) }
    private fun node(id: Int) = v.world.walkGraph.node(id).position()
    /**
     * Parses the seven characters after the first one as the line's time; a line starting "[
     * 91.250]" gives 91.25.
     */
    private fun at(line: String) = line.substring(1, 8).trim().toFloat()

    private fun assertHome(s: GrandpaScene) {
        assertTrue(s.isFinished, text)
        // The last grandpa animation line must name home_in on track 0, so the scene ended by
        // stepping back into the house.
        assertTrue("home_in on track 0" in lines.last { "grandpa: animation" in it }, text)
        assertFalse(v.grandpa.isVisible)
    }

    @Test
    fun `artist paints at his easel, the portrait only with flag 2 or an answer`() {
        var easel = Vec2(0f)
        // Records grandpa's ground position at the moment the artist/start clip is traced.
        onLine = { if ("artist/start" in it) easel = v.grandpa.worldPositionXZ }
        val s = start { startTimedAction(0, 0) }!!
        runUntil { !s.isRunning }
        assertHome(s)
        // The expected easel spot lies 45% of the way from node 0 toward node 2: node0 - (node0 -
        // node2) * 0.45 = node0 + 0.45 * (node2 - node0).
        val spot = node(0) - (node(0) - node(2)) * 0.45f
        assertTrue((spot - easel).length() < 0.5f, "$easel")
        assertEquals((1..6).map { "paint_$it" }, seq("summer_tree/(paint_\\d)"))
        // He finishes the tree before he starts walking back to node 2.
        assertTrue(text.indexOf("summer_tree/finish") < text.indexOf("move to node 2"), text)
        // Three cases: flag 2 with no answer and flag 0 with the dog answering both expect the
        // portrait; flag 0 with no answer expects the tree.
        for ((flag, answer) in listOf(2 to false, 0 to true, 0 to false)) {
            val a = start {
                val dog = ActorHelper(v.world.dog!!)
                // When answer is set, every interaction_request gets an interaction_response from
                // the dog with code 1.
                if (answer) v.world.eventBus.subscribe("interaction_request", object : EventBus.EventListener {
                    override fun onEvent(e: Any?) = v.world.eventBus.post(EventBus.Event("interaction_response", dog, code = 1))
                })
                startTimedAction(1, flag)
            }!!
            runUntil { !a.isRunning }
            assertHome(a)
            val portrait = flag == 2 || answer
            // The portrait walk routes to node 9 before node 7; a missing node-9 route gives -1,
            // which lies outside the range, and a missing node-7 route empties the range, so both
            // count as no portrait.
            assertEquals(portrait, text.indexOf("route to node 9") in 0 until text.indexOf("route to node 7"), text)
            assertEquals(portrait, "monalisa/home_in" in text)
            // Only the tree painting reaches paint_6.
            assertEquals(!portrait, "paint_6" in text)
        }
    }

    @Test
    fun `single action by stage and night, from the door and back`() {
        fun step(hour: Int, energy: Float, stage1: Boolean, anim: String, door: String) {
            // mood.addTime(1f) moves the mood from stage 0 to stage 1 before the behaviour step
            // picks its action.
            val s = start(hour) { mood.setEnergy(energy); if (stage1) mood.addTime(1f); startBehaviorStep() }!!
            if (anim == "peep_out_candle") {
                // One simulated second in, entry 4 of the flame slot's colour array must be above
                // zero.
                v.stage.ticker.run(1000)
                assertTrue(v.grandpa.spineObject.slotColors.getValue("flame")[4] > 0f, "the candle glows")
            }
            runUntil { !s.isRunning }
            assertTrue(s.isFinished && "grandpa: animation mini_scene/$anim on track 0" in text && "door: animation $door on track 0" in text, text)
            // He ends hidden, exactly at node 2's x, which is where the door is.
            assertTrue(!v.grandpa.isVisible && v.grandpa.worldX == node(2).x)
        }
        // At stage 0 with full energy at noon he goes out with the gun; at energy 0.05 he shakes
        // his fist; at stage 1 he peeps out; and at stage 1 at hour 23 he peeps out with the
        // candle.
        step(12, 1f, false, "go_out_with_a_gun", "go out with a gun")
        step(12, 0.05f, false, "shake_ones_fist", "shake one's fist")
        step(12, 1f, true, "peep_out", "peep_out")
        step(23, 1f, true, "peep_out_candle", "peep_out_candle")
    }

    @Test
    fun `record 25 most frequent feeds the chickens twice at node 20`() {
        // Records 25, 25 and 7 make 25 the most frequent; no begin is given, so the scene comes
        // from the unfrozen start itself.
        start(records = listOf(25, 25, 7), frozen = false)
        // Runs up to 30 minutes until a feedChicken line has appeared and the latest
        // GrandpaSingleAction line ends in "finished".
        runUntil(30) { lines.any { "feedChicken" in it } && lines.last { "GrandpaSingleAction" in it }.endsWith("finished") }
        // Keeps only the lines after the last "GrandpaSingleAction started", which belong to the
        // feeding scene.
        val scene = lines.takeLastWhile { "GrandpaSingleAction started" !in it }
        val moves = seq("move to node (\\d+)", scene)
        // The move halfway through the walk goes to node 20 and the last move goes to node 2; with
        // four moves, index 4 / 2 - 1 = 1 is checked.
        assertEquals(listOf("20", "2"), listOf(moves[moves.size / 2 - 1], moves.last()), "$scene")
        assertTrue(scene.count { "chickens: action 25" in it } == 2 && scene.any { "animation home_in" in it }, "$scene")
    }

    @Test
    fun `sleigh plays once with the look, then grandpa holds`() {
        val s = start { startAnimation("sleigh/idle", 0) }!!
        runUntil(1)
        assertTrue(v.grandpa.isVisible)
        // The sleigh clip is set only once.
        assertEquals(1, lines.count { "animation sleigh/idle" in it }, text)
        val look = v.grandpa.spineObject.state.getCurrent(1)!!
        assertEquals("head/look", look.animationName)
        // Track 1 carries head/look, played at a time scale between 7 and 14.
        assertTrue(look.timeScale in 7f..14f)
        // Grandpa holds: the scene keeps running with no current action, and the controller can be
        // interrupted.
        assertTrue(s.isRunning && s.getCurrentAction() == null && v.controller.isInterruptible())
        start { startAnimation("mini_scene/peep_out", 0) }
        runUntil(1)
        // Starting another clip clears the look on track 1.
        assertNull(v.grandpa.spineObject.state.getCurrent(1))
    }

    @Test
    fun `shaman drums between two nodes, rain cuts it short`() {
        var spot = Vec2(0f)
        onLine = { if ("schaman/start" in it) spot = v.grandpa.worldPositionXZ }
        val s = start { startShaman(0) }!!
        runUntil { !s.isRunning }
        assertHome(s)
        // The drum is added to the landscape's content container under the name buben.
        assertNotNull(v.landscape.getContentContainer().getChildByName("buben"))
        val clips = seq("animation schaman/(\\w+)")
        assertEquals(listOf("start", "idle", "dance"), clips.take(3))
        assertEquals("finish", clips.last())
        // The drumming spot lies near the middle of node pair 2–0 or 3–1; with node n at x 0, node
        // k at x 100 and the spot at x 50, (0 - 50) / (0 - 100) = 0.5.
        assertTrue(listOf(2 to 0, 3 to 1).any { (k, n) -> (node(n).x - spot.x) / (node(n).x - node(k).x) in 0.39f..0.61f }, "$spot")
        // Queues rain on the ticker as soon as the first idle clip is traced, so rain falls while
        // he is drumming.
        onLine = { if ("animation schaman/idle" in it) v.stage.ticker.post(v::rain) }
        val r = start { mood.setEnergy(0.3f); startShaman(0) }!!
        runUntil { !r.isRunning }
        assertHome(r)
        val after = lines.drop(lines.indexOfFirst { "rain begins" in it })
        // After the rain, the first two clips must be schaman/finish and then joy/joy_jump.
        assertEquals(listOf("schaman/finish", "joy/joy_jump"), seq("animation (\\S+) on", after).take(2), text)
        // Energy set to 0.3 before the scene ends at 0.8.
        assertEquals(0.8f, v.controller.mood.getEnergy(), 1e-5f)
    }

    @Test
    fun `walk around the house, round and round`() {
        var shown = true
        // Stays true only if grandpa is visible on every move line.
        onLine = { if ("move to node" in it) shown = shown && v.grandpa.isVisible }
        val s = start { startWalkAroundHouse() }!!
        // Runs until more than 20 moves are traced, or until the 5-minute limit.
        runUntil { seq("move to node (\\d+)").size > 20 }
        val round = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { "$it" }
        // The same ten-node round is walked twice in a row, and the scene is still running after
        // it.
        assertEquals(round + round, seq("move to node (\\d+)").take(20))
        assertTrue(s.isRunning && shown)
    }

    @Test
    fun `wanderer goes home past 90 s or at once in rain`() {
        val s = start { startWandering(0) }!!
        runUntil { !s.isRunning }
        assertHome(s)
        val routes = lines.filter { "action route to node" in it }
        // Every route except the last uses the same node list, which must be one of the two listed
        // rounds.
        assertTrue(routes.dropLast(1).map { it.substringAfter("node ") }.distinct().single() in setOf("8, 9, 34, 2, 3, 18", "1, 23, 0, 5"), text)
        // The last route goes home to node 2, and it is traced later than 90 s.
        assertTrue(routes.last().endsWith("route to node 2") && at(routes.last()) > 90f)
        for (i in 0 until routes.size - 1) {
            val round = lines.subList(lines.indexOf(routes[i]), lines.indexOf(routes[i + 1]))
            // Each round between two routes plays two to four mini scenes.
            assertTrue(round.count { "action play mini_scene/" in it } in 2..4, "$round")
        }
        val r = start { startWandering(0) }!!
        // Rain comes 10,000 ms into the walk.
        v.stage.ticker.runLater(v::rain, 10_000)
        runUntil { !r.isRunning }
        assertHome(r)
        val after = lines.drop(lines.indexOfFirst { "rain begins" in it } + 1).filter { "action" in it }
        assertEquals(listOf("play mini_scene/look_in_the_sky", "route to node 2"), after.take(2).map { it.substringAfter("action ") })
        // He looks at the sky by 10.05 s at the latest, right after the rain, and an
        // AfterRainAction follows.
        assertTrue(at(after.first()) <= 10.05f && after.any { "AfterRainAction" in it }, text)
    }
}
