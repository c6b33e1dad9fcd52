/*
 * Runs the dog's stick game, ice skating, skiing, the pig chase and sledding in a fresh Village,
 * checking them through trace lines, per-frame samples of actor state and event-bus traffic.
 * village builds the village, clears and redirects the trace into lines, and starts the
 * controller. A test then starts a scene on the controller and runScene ticks it to the end,
 * calling a per-frame callback. Assertions afterwards read counts and times from the trace.
 * Several tests repeat their runs to meet each outcome the scene can take.
 */
package app.grandpa

import character.ActorHelper
import config.Settings
import events.EventBus
import example.Village
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scene.Actor
import stage.Trace
import world.WalkGraph

/** The scenes with the dog, the ice, the road and the pig, from their start methods. */
class DogRoadScenesTest {
    /**
     * Trace.out appends here; text joins the lines for failure messages.
     */
    private val lines = ArrayList<String>()
    private val text get() = lines.joinToString("\n")

    /**
     * The controller is started while Settings.isFrozen is true, and the flag is cleared right
     * after.
     */
    private fun village(season: String = "winter") = Village(season, -5f, Float.NaN, 12, emptyList()).also {
        lines.clear()
        Trace.out = { l: String -> lines.add(l) }
        Settings.isFrozen = true
        it.controller.start()
        Settings.isFrozen = false
    }

    /** Runs the scene that [v]'s controller runs until it is over, calling [frame] each frame. */
    private fun runScene(v: Village, frame: (GrandpaScene) -> Unit = {}): GrandpaScene {
        // The frame callback runs only while the scene is running, and the ticker stops after five
        // simulated minutes or once the scene stops. The scene must then be finished, not just
        // stopped.
        val scene = v.controller.getCurrentScript() as GrandpaScene
        v.stage.ticker.add { if (scene.isRunning) frame(scene) }
        v.stage.ticker.run(5 * 60_000L) { !scene.isRunning }
        assertTrue(scene.isFinished, text)
        return scene
    }

    /**
     * This matches line endings rather than substrings, so "action throwOver" and "action petHead"
     * match only whole action names at the end.
     */
    private fun count(s: String) = lines.count { it.endsWith(s) }

    @Test
    fun dogPlay() {
        // Starting the game without a dog target fails.
        assertEquals(VillageActorController.Outcome.FAILED, village("summer").controller.tryStartAction(null, 0) {}.first)
        var overs = 0
        repeat(8) {
            // Runs stop after the first run with a throw over the dog, with up to eight tries.
            if (overs > 0) return@repeat
            val v = village("summer")
            v.controller.tryStartAction(v.world.dog, 0) {}
            runScene(v)
            overs = count("action throwOver")
            val throws = overs + count("action throwInMouth") + count("action sausage")
            // A game has three to five throws of all kinds.
            assertTrue(throws in 3..5, text)
            assertTrue("dog controller: mode 3" in text && "route to node 1" in text, text)
            for (s in listOf("action petHead", "action endGame", "action route to node 2", "DogBehavior finished")) assertEquals(1, count(s), s)
            // All dog fetch animations come before grandpa pets its head.
            assertTrue(lines.indexOfLast { "fetch/" in it } < lines.indexOfFirst { "petHead" in it }, text)
            assertFalse(v.grandpa.isVisible)
        }
        assertTrue(overs > 0, "a throw over the dog")
    }

    /**
     * The casts hold only while the dog's controller runs mode 3, the stick game.
     */
    private fun dogBehavior(v: Village) = (v.world.dog!!.script as street.behavior.ScriptDogController).getBehavior() as street.behavior.DogBehavior

    @Test
    fun `the stick flies to the dog's mouth, and an end asked for ends the game`() {
        var late = 0
        var longest = 0
        repeat(10) {
            val v = village("summer")
            v.controller.tryStartAction(v.world.dog, 0) {}
            runScene(v) { s ->
                val flying = (s as GrandpaDogPlay).stickActor?.isVisible == true && s.getCurrentAction()?.javaClass == GrandpaDogPlay.ThrowInMouth::class.java
                // Late counts consecutive frames in which the stick is still visible during
                // ThrowInMouth while the dog's track 0 is past 1 s. Any such frame makes longest
                // non-zero.
                late = if (flying && v.world.dog!!.spineObject.state.getCurrent(0)!!.trackTime > 1f) late + 1 else 0
                longest = maxOf(longest, late)
            }
        }
        assertEquals(0, longest, "frames the stick flies on after the dog's catch time")
        val v = village("summer")
        v.controller.tryStartAction(v.world.dog, 0) {}
        var asked = false
        val posted = ArrayList<String>()
        v.world.eventBus.subscribe(object : EventBus.EventListener {
            // Only events posted after the end is asked for are recorded.
            override fun onEvent(e: Any?) { if (asked) posted.add((e as EventBus.Event).type) }
        })
        runScene(v) { s ->
            if (!asked && count("action throwInMouth") + count("action sausage") + count("action throwOver") > 0 && dogBehavior(v).isReady) {
                (s as GrandpaDogPlay).isEndRequested = true
                asked = true
            }
        }
        // After the ask, the only event type posted is dog_fetch_finish, so no new throw starts,
        // and the game ends once.
        assertEquals(listOf("dog_fetch_finish"), posted.distinct(), "no throw after the end is asked for: $text")
        assertEquals(1, count("action endGame"), text)
    }

    @Test
    fun iceSkating() {
        val v = village()
        v.controller.startIceSkating(0)
        val node = v.world.walkGraph.node(18).position()
        // Skating starts at node 18 shifted 80 in x and 50 in z, in the sport2 skin.
        assertEquals(node.x + 80, v.grandpa.worldX)
        assertEquals(node.y + 50, v.grandpa.worldZ)
        assertEquals("sport2", v.grandpa.spineObject.skeleton.skin)
        val swallow = v.grandpa.spineObject.state.getCurrent(0)!!
        // The swallow animation is already playing at track time 220/30.
        assertEquals("skates/lastochka" to 220 / 30f, swallow.animationName to swallow.trackTime)
        runScene(v)
        val finish = lines.indexOfFirst { it.endsWith("action(1)") }
        // The finish is the first line ending in action(1), and its time, read from characters 1
        // to 8, must be past 180 s.
        assertTrue(lines[finish].substring(1, 8).trim().toFloat() > 180f, text)
        assertTrue(lines.take(finish).count { "action action(" in it } >= 2, text)
        // After the finish come exactly the route home, a pause, clearing the tracks and the end.
        assertEquals(listOf("move to node 2", "PauseAction", "ClearTracks", "EndAction"),
            lines.drop(finish + 1).mapNotNull { Regex("action (.+)").find(it)?.groupValues?.get(1) })
        assertFalse(v.grandpa.isVisible)
    }

    @Test
    fun skiing() {
        val v = village()
        v.controller.startSkiing(0)
        val xs = ArrayList<Float>()
        var still = 0
        // Still counts frames whose x equals the previous frame's x.
        val scene = runScene(v) { xs.add(v.grandpa.worldX); if (xs.size > 2 && xs.last() == xs[xs.size - 2]) still++ }
        // He enters from outside the view, left of 0 or right of 1200.
        assertTrue(xs.first() < 0f || xs.first() > 1200f, "$xs")
        assertTrue(xs.min() <= WalkGraph.village.node(24).position().x + 60f && xs.max() >= 1200f, "across the view to the far end of the road: $xs")
        assertTrue(still > 20, "between the pushes he stands")
        assertFalse(lines.any { "animation walk" in it }, text)
        assertTrue(count("ski/push2 on track 0") + count("ski/walk2 on track 0") + count("ski/walk on track 0") > 4, text)

        // The road warning: ski/walk at half speed in its push window until the tractor is gone.
        v.controller.startSkiing(0)
        val ski = v.controller.getCurrentScript() as GrandpaScene
        // Starting again creates a new scene object.
        assertNotSame(scene, ski)
        val bus = v.world.eventBus
        bus.post(EventBus.Event("beware_road", null))
        val walk = v.grandpa.spineObject.state.getCurrent(0)!!
        assertEquals("ski/walk", walk.animationName)
        walk.trackTime = 0.5f
        assertEquals(75f, ski.moveSpeed(), 0.01f)
        bus.post(EventBus.Event("disappear", ActorHelper(Actor("horse"))))
        // A horse disappearing keeps the slow speed; only the tractor's disappearance restores 150
        // from 75.
        assertEquals(75f, ski.moveSpeed(), 0.01f)
        bus.post(EventBus.Event("disappear", ActorHelper(Actor("tractor"))))
        assertEquals(150f, ski.moveSpeed(), 0.01f)
    }

    @Test
    fun pigPursuit() {
        val sides = HashSet<Int>()
        repeat(12) {
            // Up to 12 runs, stopping once both starting sides have been seen.
            if (sides.size == 2) return@repeat
            val v = village("summer")
            v.controller.startDefaultAction()
            val start = v.grandpa.worldX
            assertTrue(start == -240f || start == 1440f, "$start")
            // Side is 1 when he starts on the left at -240 and -1 from 1440.
            val side = if (start < 0) 1 else -1
            sides.add(side)
            // Each frame the pig is exactly 200 ahead of grandpa in his direction of travel.
            runScene(v) { assertEquals(v.grandpa.worldX + 200 * side, v.world.pig.worldX) }
            val pigs = listOf(24, 23, 0, 1, 20, 3).map { v.world.walkGraph.node(it).position().x }
            // From the left he stops at node 24's or node 20's x; from the right, at node 0's or
            // node 3's.
            assertTrue(v.grandpa.worldX in if (side > 0) listOf(pigs[0], pigs[3]) else listOf(pigs[2], pigs[5]), text)
            val sounds = lines.filter { "sound pig" in it }.map { it.substring(1, 8).trim().toFloat() }
            // Pig sounds come 0.99 to 3.06 s apart.
            assertTrue(sounds.isNotEmpty() && sounds.zipWithNext { a, b -> b - a }.all { it in 0.99f..3.06f }, "$sounds")
            assertNull(v.world.pig.parent, "the pig is taken off the stage")
        }
        assertEquals(2, sides.size)
    }

    @Test
    fun sledding() {
        val v = village()
        v.controller.startSledding(0)
        val start = v.grandpa.worldX
        // Sledding starts at x -35 or 1235.
        assertTrue(start == -35f || start == 1235f, "$start")
        val zs = ArrayList<Float>()
        val sledActor = v.landscape.spineActor
        var carried = false
        // The sled counts as carried on any frame where it is visible at grandpa's exact x.
        runScene(v) { zs.add(v.grandpa.worldZ); carried = carried || sledActor.isVisible && sledActor.worldX == v.grandpa.worldX }
        assertTrue(carried && !sledActor.isVisible, "the sled is carried, then hidden")
        val road = v.world.walkGraph
        // He ends 100 left of node 22 when he started on the left, or 100 right of node 24
        // otherwise.
        assertEquals(if (start < 0) road.node(22).position().x - 100 else road.node(24).position().x + 100, v.grandpa.worldX)
        // Every frame keeps him at z 110 or more.
        assertTrue(zs.all { it >= 110f }, "keeps to the road: ${zs.min()}")
        assertTrue("holds sled" in text && "holds pig" in text, text)
        val sled = lines.filter { "sled: animation sled/" in it }.map { it.substringAfter("sled/").substringBefore(" ") }
        // The sled plays idle twice, idle again, then wave, then idle.
        assertEquals(listOf("idle", "idle", "idle", "wave", "idle"), sled)
    }
}
