/*
 * Runs grandpa's bench, water, fishing, swimming and sunbathing scenes in a simulated village
 * through SceneRun, which collects trace lines in lines and text. Extension helpers read those
 * lines: inOrder checks ordering, count counts matching lines, at reads a line's simulated second,
 * and home checks the end state. A typical test starts a scene, runs it to a named action to check
 * his position, optionally triggers rain, then runs it to the end. It then asserts on the order of
 * actions, their counts and timings from the trace.
 */
package app.grandpa

import geom.Vec2
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Grandpa's scenes at the bench and by the water, each from its start to its end and home. */
class BenchWaterScenesTest {
    /** Checks that lines holding [words] come in this order. */
    private fun SceneRun.inOrder(vararg words: String) = words.fold(0) { from, w ->
        1 + ((from until lines.size).firstOrNull { w in lines[it] } ?: fail("no $w after line $from:\n$text"))
    }

    /**
     * Counts lines containing w, not occurrences, so a line with w twice counts once.
     */
    private fun SceneRun.count(w: String) = lines.count { w in it }

    /** The simulated second of the first line holding [w]. */
    private fun SceneRun.at(w: String) = lines.first { w in it }.substring(1, 9).trim().removeSuffix("s").toFloat()

    /** Checks that [scene] is over with grandpa in the house. */
    private fun SceneRun.home(scene: GrandpaScene) {
        // Home means the scene has finished, grandpa is hidden, and his x is exactly node 2's x.
        assertTrue(scene.isFinished, text)
        assertFalse(v.grandpa.isVisible)
        assertEquals(v.world.walkGraph.node(2).position().x, v.grandpa.worldX)
    }

    /**
     * Runs the scene only until its current action carries this name, so positions can be checked
     * mid-scene.
     */
    private fun SceneRun.runTo(s: GrandpaScene, action: String) = run(s) { s.getCurrentAction()?.getName() == action }

    /**
     * Node positions are (x, z) pairs, so the offset adds dx to x and dz to z.
     */
    private fun SceneRun.node(id: Int, dx: Float, dz: Float) = v.world.walkGraph.node(id).position() + Vec2(dx, dz)

    /**
     * Positions are compared as strings, so the failure message shows both vectors along with the
     * whole trace.
     */
    private fun SceneRun.assertAt(p: Vec2) = assertEquals(p.toString(), v.grandpa.worldPositionXZ.toString(), text)

    @Test
    fun `the chickens' record picks the bench, the feeding plays their action, and rain ends the next`() {
        // The same run is used for both rounds, and lines are cleared so that each round's trace
        // is checked alone.
        val r = SceneRun(records = listOf(25, 3, 3))
        r.v.controller.start()
        for (rain in listOf(false, true)) {
            r.lines.clear()
            // Each round waits up to 30 simulated minutes for the controller to pick the
            // bench-and-chickens scene.
            r.v.stage.ticker.run(30 * 60_000L) { r.v.controller.getCurrentScript() is GrandpaBenchChicken }
            val s = r.v.controller.getCurrentScript() as GrandpaBenchChicken
            val x = r.v.world.navigator().getNodeX(r.v.grandpa)
            r.runTo(s, "sit")
            // The bench seat is node 34 shifted by grandpa's navigator x and 65 in z.
            r.assertAt(r.node(34, x, 65f))
            if (rain) r.v.rain()
            r.run(s)
            r.home(s)
            // With rain, the order gains "rain begins" before the feeding and a switch to run mode
            // after it.
            r.inOrder("move to node 34", "bench/bench_sit", *(if (rain) arrayOf("rain begins", "feed_chicken", "mode run") else arrayOf("feed_chicken")), "getup", "route to node 2", "home_in")
            // Every feeding animation is matched by exactly one chickens action on node 34.
            assertEquals(r.count("bench_idle_feed_chicken"), r.count("chickens: action 34"))
            // With rain he gets up within 6 s of it; without rain he sits more than 120 s past the
            // scene's start.
            assertTrue(if (rain) r.at("getup") < r.at("rain begins") + 6 else r.at("getup") - r.at("GrandpaBenchChicken started") > 120, r.text)
        }
    }

    @Test
    fun `coffee on the bench with its cup and sticky event, home past 180 or on rain`() {
        for (flag in 0..1) {
            val r = SceneRun()
            // Flag 1 passes 30 to start. That run gets up before second 33 and never walks to node
            // 34, while flag 0 walks there and sits past 180 s.
            val s = r.start(if (flag == 1) 30 else null) { startCoffee(flag) }
            r.runTo(s, "sit")
            r.assertAt(r.node(34, 0f, 65f))
            // The grandpa_coffee event stays active for as long as the scene runs and is gone once
            // he is home.
            assertTrue(r.v.world.eventBus.isActive("grandpa_coffee"))
            r.run(s)
            r.home(s)
            assertFalse(r.v.world.eventBus.isActive("grandpa_coffee"))
            // The cup is carried out, put down for sitting, and picked up again before the route
            // home.
            r.inOrder("holds cup_of_coffee", "bench/bench_sit", "puts down cup_of_coffee", "coffee/idle_sniff", "getup", "holds cup_of_coffee", "route to node 2", "home_in")
            if (flag == 0) assertTrue(r.at("getup") > 180 && "coffee/idle2" in r.text && "move to node 34" in r.text, r.text)
            else assertTrue(r.at("getup") < 33 && "move to node 34" !in r.text, r.text)
        }
    }

    @Test
    fun `the fisherman fishes by node 18, catches or fails, and goes home past 180`() {
        for (flag in 0..1) {
            val r = SceneRun("autumn")
            val s = r.start { startScriptAt(flag) }
            r.runTo(s, "startFishing")
            r.assertAt(r.node(18, 0f, 0f))
            r.run(s)
            r.home(s)
            // Flag 0 walks via node 3 to the fishing spot, while flag 1 begins with Setup.
            r.inOrder("skeleton fisherman.skel", if (flag == 0) "move to node 3" else "Setup", "startFishing", "stopFishing", "move to node 2", "home_in")
            assertTrue(r.at("stopFishing") > 180 && "fishingSuccess" in r.text && "fishingFail" in r.text, r.text)
            // The fish left in his hands is one of the scene's fish types.
            assertTrue(r.v.grandpa.spineObject.skeleton.attachments["fish"] in GrandpaFishing.fishTypes)
        }
    }

    @Test
    fun `winter fishing drills by node 40, idles two or three times before each catch, and goes home with the bucket`() {
        val r = SceneRun("winter", -5f)
        val s = r.start { startScriptAt(0) }
        r.run(s)
        r.home(s)
        r.inOrder("holds bucket", "route to node 40", "winter_fishing/start", "puts down bucket", "drill_hole", "winter_fishing/finish", "holds bucket", "route to node 2", "home_in")
        // Each "action action(n)" digit is joined in order. For example, "0124456444563" matches:
        // start 012, then rounds of two or three 4s ending in 5 or 6, at least twice, then 3.
        val steps = r.lines.mapNotNull { Regex("action action\\((\\d)\\)").find(it)?.groupValues?.get(1) }.joinToString("")
        assertTrue(Regex("012(444?[56]){2,}3").matches(steps), steps)
        assertTrue(r.at("winter_fishing/finish") > 180)
    }

    @Test
    fun `grandpa swims a round a fifth of energy, in a hurry runs out, and rain takes him ashore`() {
        for (hurry in listOf(false, true)) {
            // At 28 °C he hurries; at 20 °C he does not. Energy 0.4 is set before the scene
            // starts.
            val r = SceneRun(temperature = if (hurry) 28f else 20f)
            val s = r.start { mood.setEnergy(0.4f); startSwimming(false) }
            r.runTo(s, "jump")
            // The jump spot is 40 in z past node 18, and 50 further in x unless he hurries.
            r.assertAt(r.node(18, if (hurry) 0f else 50f, 40f))
            // In the hurry case, rain starts once he is swimming, so the shore exit follows a
            // single swim.
            if (hurry) r.runTo(s, "swim").also { r.v.rain() }
            r.run(s)
            r.home(s)
            // The house opens once, and he leaves it before any walk animation plays.
            assertEquals(1, r.count("open_home_out"), r.text)
            assertTrue(r.lines.indexOfFirst { "home_out" in it } < r.lines.indexOfFirst { "animation walk" in it }, r.text)
            if (!hurry) {
                r.inOrder("home_out", "move to node 18", "testing_water", "jump_water", "village_splash", "surface", "idleSwim", "action swim", "dive", "surface", "action swim", "dive", "comeAshore")
                // With energy 0.4 the calm swim has exactly four swim actions.
                assertEquals(4, r.count("action swim"))
            } else r.inOrder("homeRunOut", "mode run", "move to node 18", "jump_after_run", "rain begins", "dive", "surface", "action swim", "comeAshore")
            r.inOrder("comeAshore", "get_out_of_water", "move to node 2", "home_in")
        }
    }

    @Test
    fun `a playful grandpa jumps for joy on his way to the water`() {
        repeat(20) {
            val r = SceneRun()
            val s = r.start { startSwimming(false) }
            r.runTo(s, "try_water")
            // On each of the 20 runs, the branch checked follows the mood that run has: a playful
            // run must jump before walking to node 18, and any other run must not jump.
            if (r.v.controller.mood.isPlayful) r.inOrder("home_out", "joy/joy_jump", "move to node 18") else assertEquals(0, r.count("joy_jump"))
        }
    }

    @Test
    fun `the duck swims out, slides or sits back, flips, rounds back and forth, and rain brings it ashore`() {
        for (rain in listOf(false, true)) {
            val r = SceneRun()
            val s = r.start { mood.setEnergy(0.4f); startSwimming(true) }
            r.runTo(s, "duckSwim")
            if (rain) r.v.rain()
            r.run(s)
            r.home(s)
            r.inOrder("duck/home_out", "move to node 18", "duck/walk", "duck/jump_water", "village_splash", "duckSwim")
            // Rain cuts the duck's rounds to one flip and a swim before coming ashore, with no
            // slide or sit-back, as the count of 0 shows.
            if (rain) r.inOrder("rain begins", "duckFlip", "duckSwim", "duckComeAshore")
            else r.inOrder("duckSwim", "duckFlip", "duckSwim", "duckFlip", "duckSwim", "duckFlip", "duckSwim", "duckSlide", "duckComeAshore")
            assertEquals(if (rain) 0 else 4, r.count("duckSlide") + r.count("duckSitBack"))
            r.inOrder("duckComeAshore", "get_out_of_water", "move to node 2", "duck/home_in")
        }
    }

    @Test
    fun `sunbathing at a spot, rolling over and back, home past 120 or on rain`() {
        for (flag in 0..1) {
            val r = SceneRun()
            val s = r.start(if (flag == 1) 40 else null) { startSunbathing(flag) }
            r.runTo(s, "play sunbathe/start")
            // The sunbathing spot is visible and more than 50 from node 2.
            assertTrue(r.v.grandpa.isVisible && (r.v.grandpa.worldPositionXZ - r.node(2, 0f, 0f)).length() > 50f, r.text)
            r.run(s)
            r.home(s)
            r.inOrder("sunbathe/start", "sunbathe/end", "route to node 2", "home_in")
            val anims = r.lines.mapNotNull { Regex("animation (sunbathe/\\w+)").find(it)?.groupValues?.get(1) }
            // The last rotation is never after the last rotation2, so every roll over is rolled
            // back, and the final animation is the end.
            assertTrue(anims.lastIndexOf("sunbathe/rotation") <= anims.lastIndexOf("sunbathe/rotation2") && anims.last() == "sunbathe/end", "$anims")
            // Flag 1 ends before second 46; flag 0 lies past 120 s.
            assertTrue(if (flag == 1) r.at("sunbathe/end") < 46 else r.at("sunbathe/end") > 120, r.text)
        }
    }
}
