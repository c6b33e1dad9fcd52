/*
 * Runs the yard and workout scenes and checks how each one plays. village starts the controller
 * frozen and then unfreezes it; play then clears the trace, calls one start method, optionally
 * brings rain, and advances up to ten simulated minutes. At the end play checks that the door
 * opened alternately out and in, finishing in, and that grandpa stands hidden at node 2. time and
 * after read timestamps and the order of events out of the trace. Scenes that pick their branch at
 * random are run many times, and the tests collect which branches turned up.
 */
package app.grandpa

import config.Settings
import example.Village
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stage.Trace

/** The yard and workout scenes from their start methods out of the house and back. */
class YardWorkoutScenesTest {
    /**
     * Lines printed while the controller starts are collected too, but play clears them before
     * each scene.
     */
    private val lines = ArrayList<String>()
    private val text get() = lines.joinToString("\n")

    private fun village(season: String = "summer", t: Float = 20f) = Village(season, t, Float.NaN, 12, emptyList()).also {
        Trace.out = { l: String -> lines.add(l) }
        Settings.isFrozen = true
        it.controller.start()
        Settings.isFrozen = false
    }

    /** Runs the scene [begin] starts, with rain after [rainAt] s; checks it ended with grandpa in the house, through the door each way. */
    private fun play(v: Village = village(), rainAt: Long = 0, frame: () -> Unit = {}, begin: VillageActorController.() -> Unit): GrandpaScene {
        lines.clear()
        v.controller.begin()
        // rainAt is in seconds and 0 means no rain; 30 becomes a rain call 30,000 ms later.
        if (rainAt > 0) v.stage.ticker.runLater(v::rain, rainAt * 1000)
        val scene = v.controller.getCurrentScript() as GrandpaScene
        // frame runs on every check of the stop condition, so it samples the world once per tick
        // until the scene stops or ten minutes pass.
        v.stage.ticker.run(10 * 60_000L) { frame(); !scene.isRunning }
        assertTrue(scene.isFinished, text)
        // Reads the door's opening direction from each door animation line, in order.
        val door = lines.mapNotNull { Regex("door: animation open_home_(in|out)").find(it)?.groupValues?.get(1) }
        // Directions must alternate and end with "in"; an empty list fails, because lastOrNull is
        // then null.
        assertTrue(door.zipWithNext().all { (a, b) -> a != b } && door.lastOrNull() == "in" && !v.grandpa.isVisible, text)
        assertEquals(v.world.walkGraph.node(2).position().x, v.grandpa.worldX, text)
        return scene
    }

    /**
     * Takes the first run of digits and dots in a line as its time; "[ 31.50] grandpa..." gives
     * 31.5.
     */
    private fun time(line: String) = Regex("[\\d.]+").find(line)!!.value.toFloat()

    /**
     * True only if a appears and b appears on the first a line or any later line.
     */
    private fun after(a: String, b: String) = lines.indexOfFirst { a in it }.let { i -> i >= 0 && lines.drop(i).any { b in it } }

    @Test
    fun digging() {
        val seen = HashSet<String>()
        // Every one of these marks must turn up in at least one of the 80 runs.
        val marks = listOf("forgot_something", "dig_treasure", "climb_out", "throw_out_oil", "throw_out_treasure", "throw_out_shovel", "face 2", "dig_sweat", "rain begins")
        for (i in 0 until 80) {
            val v = village()
            // Low energy on every third run and rain at 30 s on every second run, so the six
            // combinations repeat in a cycle.
            v.controller.mood.setEnergy(if (i % 3 == 0) 0.2f else 1f)
            play(v, rainAt = if (i % 2 == 0) 30 else 0) { startDigging(0) }
            // He takes the shovel before walking off; then either he reaches dig_start2 or rain
            // stops the digging with dig_finish2.
            assertTrue(after("holds shovel", "route to node") && ("dig_start2" in text || after("rain begins", "dig_finish2")), text)
            val hole = lines.indexOfFirst { "animation diging/throw_out" in it }
            // The clip after a throw_out starts at a later time, not on the same tick.
            if (hole > 0) assertNotEquals(time(lines[hole]), time(lines.drop(hole + 1).first { "grandpa: animation" in it }), text)
            // If he was still digging when the rain began and never dug deep, the rain ends the
            // dig with dig_finish2.
            if (after("rain begins", "action digs") && "digDeep" !in text) assertTrue(after("rain begins", "dig_finish2"), text)
            // Adds to seen each mark that appeared in this run.
            marks.filterTo(seen) { m -> lines.any { m in it } }
        }
        assertEquals(marks.toSet(), seen)
    }

    @Test
    fun snowman() {
        val v = village("winter", -5f)
        play(v) { tryStartActionWith(0) {} }
        for (a in listOf("part_1", "part_2", "part_3", "look_in_the_sky", "route to node 2")) assertTrue(after("action waitAttachments", a), a)
        // Exactly three action(4) lines are traced during the build.
        assertEquals(3, lines.count { "action action(4)" in it })
        val snowman = v.world.getContainer().getChildByName("snowman_spn") as scene.Actor
        // The snowman stays visible, standing 90 to the right of node 8.
        assertTrue(snowman.isVisible && snowman.worldX == v.world.walkGraph.node(8).position().x + 90f, "it stands where it was built")
        lines.clear()
        v.stage.ticker.run(10_000L)
        assertTrue(lines.any { "snowman: animation eye/blink" in it }, "the snowman blinks on")
        // While a snowman stands, a new start with flag 0 returns a scene that is already
        // finished.
        assertTrue((v.controller.tryStartActionWith(0) {}.second as GrandpaScene).isFinished, "a standing snowman ends the scene at once")
        // On the same village, flag 2 still builds part_1 through part_3.
        play(v) { tryStartActionWith(2) {} }
        assertTrue(after("part_1", "part_3"))
        val placed = village("winter", -5f)
        play(placed) { tryStartActionWith(1) {} }
        val built = placed.world.getContainer().getChildByName("snowman_spn") as scene.Actor
        assertEquals(placed.world.walkGraph.node(8).position().x + 90f, built.worldX, "flag 1 builds where the walk of flag 0 builds")
    }

    @Test
    fun workout() {
        val v = village(t = 28f)
        play(v) { startWorkout(0) }
        assertTrue(after("skin naked", "lotos_position_start") && "lotos_face_start" in text && "route to node 2" in text, text)
        val routines = HashMap<String, String>()
        var n = 0
        // Up to 12 random poses are tried, until all three routines have been seen.
        while (routines.size < 3 && n++ < 12) {
            val xs = ArrayList<Pair<Int, Float>>()
            // Records the trace length and grandpa's x on each tick, so positions can be matched
            // to when a line appeared.
            play(v, frame = { xs.add(lines.size to v.grandpa.worldX) }) { startRandomPose(0) }
            assertTrue(lines.any { Regex("route to node [089]$").containsMatchIn(it) }, text)
            routines[if ("lotos" in text) "lotus" else if ("moon_walk" in text) "fitness" else "press"] = text
            // Only runs that include the moonwalk go on to the slide check.
            val r = lines.indexOfFirst { "action moonwalkR" in it }
            if (r < 0) continue
            val l = lines.indexOfFirst { "action moonwalkL" in it }
            val next = lines.withIndex().first { it.index > l && "GrandpaWorkout: action" in it.value }.index
            val x = xs.first { it.first > r }.second
            // The slide goes 70 across and then back, within 1; from x 300 he reaches 370 by
            // moonwalkL and is back at 300 by the next workout action.
            assertEquals(x + 70f, xs.last { it.first <= l }.second, 1f, "the moonwalk slides 70")
            assertEquals(x, xs.last { it.first <= next }.second, 1f, "and back")
        }
        // getValue throws if a routine was never seen within the 12 tries.
        val press = routines.getValue("press")
        assertTrue((1..4).all { "fitness/workout_$it" in press } && "breath_after_workout" in press, press)
        val fitness = routines.getValue("fitness")
        for (a in listOf("press_start", "workout_plank_start", "slopes", "wheel_start", "sit_up1", "moonwalkL", "headstand", "breath_after_workout")) assertTrue(a in fitness, a)
    }

    @Test
    fun mowing() {
        // Flag 0 runs with rain at 40 s; flag 1 runs dry.
        for (flag in 0..1) {
            val v = village()
            var lawn = Float.NaN
            // Notes grandpa's x on the first tick where mow_start2 has been traced and he is
            // visible.
            play(v, rainAt = if (flag == 0) 40 else 0, frame = { if (lawn.isNaN() && lines.any { "mow_start2" in it } && v.grandpa.isVisible) lawn = v.grandpa.worldX }) { startMowing(flag) }
            // The lawn lies between node 0 and node 2.
            assertTrue(lawn > v.world.walkGraph.node(0).position().x && lawn < v.world.walkGraph.node(2).position().x, "$lawn\n$text")
            assertTrue(after("mow_start2", "face 1") && after("face 1", "face 2") && after("mow_finish2", "holds mower"), text)
            val end = time(lines.first { "mow_finish2" in it })
            // In rain he stops mowing before 45 s; on a dry day the mowing ends between 180 s and
            // 190 s.
            if (flag == 0) assertTrue(after("rain begins", "mow_finish2") && end < 45f, text) else assertTrue(end in 180f..190f, text)
        }
        // The forgetful start, one in five: out of the door, forgot something, back in, then out with the mower.
        while ("forgot_something" !in text) play { startMowing(0) }
        // Takes the first four door, forgot and mower lines of the last run.
        val door = lines.filter { "door: animation" in it || "animation mini_scene/forgot" in it || "holds mower" in it }.take(4)
        // Each expected word must appear in its line, in this order.
        assertTrue(listOf("open_home_out", "forgot_something", "open_home_in", "holds mower").zip(door).all { (w, l) -> w in l }, text)
    }

    @Test
    fun well() {
        val v = village()
        play(v) { startWellScene(0) }
        // Flag 0 walks out to node 33 for the water and carries the full bucket home.
        assertTrue(after("well/home_out", "route to node 33") && after("route to node 33", "well/take_water"), text)
        assertTrue(after("well_spn: animation animation", "well/walk_full_bucket") && after("walk_full_bucket", "well/home_in_45"), text)
        play(v) { startWellScene(1) }
        // Flag 1 takes water without walking to node 33, then goes back in.
        assertFalse("route to node 33" in text)
        assertTrue(after("well/take_water", "well/home_in_45"), text)
    }

    @Test
    fun woodcutter() {
        play { startWoodcutting(0) }
        assertTrue(after("route to node 35", "choop_wood_start") && after("choop_wood_finish", "holds firewood") && after("holds firewood", "route to node 2"), text)
        // At least eight chops are played, counting the fail and _2 variants.
        assertTrue(lines.count { Regex("action play woodcutter/choop_wood(_fail)?(_2)?$").containsMatchIn(it) } >= 8, text)
        assertTrue(text.contains("sound chop.ogg"), text)
        // Rain at 14 s interrupts the chopping.
        play(rainAt = 14) { startWoodcutting(0) }
        val rain = lines.indexOfFirst { "rain begins" in it }
        // No woodcutter clip plays after the rain begins, and he still picks up the firewood.
        assertFalse(lines.drop(rain).any { "action play woodcutter" in it }, text)
        assertTrue(after("rain begins", "holds firewood"), text)
    }
}
