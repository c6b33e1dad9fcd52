/*
 * Checks how grandpa's controller chooses what to do when a Village starts it: which scene comes
 * first, how long the timer between scenes runs and which scenes the season, holiday, night,
 * tiredness or chicken records keep out. It also covers how a behaviour step spends energy, which
 * season skin a scene uses, and that weather changes restart the mood only until the controller is
 * disposed. village builds a Village and sends its trace into lines, and started reads from those
 * lines the names of the scripts that started, in order. Several tests loop over new villages and
 * clear lines between them, because random picks need repeated runs.
 */
package app.grandpa

import example.Village
import horse.ScriptHorseController
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import script.TimedScript
import stage.Trace
import village.Location

/** Grandpa's controller started as the landscape starts it, and the rules its picks rest on. */
class VillageActorControllerTest {
    /**
     * Cleared by the looping tests before each new village, so started only sees that village's
     * lines.
     */
    private val lines = ArrayList<String>()

    /**
     * Trace.out is set after the Village is built, so lines traced while it is being built are not
     * collected here.
     */
    private fun village(season: String = "summer", t: Float = 20f, feels: Float = Float.NaN, hour: Int = 12, records: List<Int> = emptyList()) =
        Village(season, t, feels, hour, records).also { Trace.out = { l: String -> lines.add(l) } }

    /**
     * Reads the names on lines like "] Name started", in order, and leaves out DogBehavior and
     * timer.
     */
    private fun started() = lines.mapNotNull { Regex("\\] (\\w+) started").find(it)?.groupValues?.get(1) }.filter { it != "DogBehavior" && it != "timer" }

    @Test
    fun `picks the scenes the definitions allow, with a timer between them`() {
        // Winter-only scenes, none of which may start in summer.
        val winter = setOf("GrandpaIceSkating", "GrandpaSkiBehavior", "SledScene", "GrandpaSnowman", "WinterFishing", "GrandpaSleighActor")
        for ((season, t) in listOf("summer" to 24f, "winter" to -10f)) {
            lines.clear()
            val v = village(season, t, hour = 11)
            v.controller.start()
            // The first script of the day is always the look out of the door.
            assertEquals("GrandpaSingleAction", started().first(), "the day begins with a look out of the door")
            var timers = 0
            repeat(6) {
                // Runs up to 30 minutes until the timer starts, then checks that it lasts 20,000
                // to 30,000 ms and that the controller can't be interrupted while it runs; the
                // next run waits for the timer to end.
                v.stage.ticker.run(30 * 60_000L) { v.controller.isTimerRunning() }
                val timer = v.controller.getCurrentScript() as TimedScript
                assertTrue(timer.getDuration() in 20000..30000)
                assertFalse(v.controller.isInterruptible())
                timers++
                v.stage.ticker.run(30 * 60_000L) { !v.controller.isTimerRunning() }
            }
            val scenes = started().drop(1)
            assertTrue(scenes.size >= 3, "$scenes")
            // In winter none of the summer-only scenes may start.
            if (season == "winter") assertTrue(scenes.none { it in setOf("GrandpaSwimming", "SunbatheBehavior", "MowBehavior", "GrandpaFishing") }, "$scenes")
            else assertTrue(scenes.none { it in winter }, "$scenes")
            assertEquals(6, timers)
        }
    }

    @Test
    fun `with nothing allowed it asks the horse for a ride or falls back to the timer`() {
        var rides = 0
        var timers = 0
        // At hour 2 the outcome is random, so 25 villages are run and both a ride and a timer must
        // turn up at least once.
        repeat(25) {
            lines.clear()
            val v = village(hour = 2)
            v.controller.start()
            // Stops at the first sign of an outcome: the horse comes, a second script starts, or a
            // second timer starts.
            v.stage.ticker.run(60_000L) { lines.any { "horse: comes" in it } || started().size > 1 || lines.count { "timer started" in it } > 1 }
            assertEquals(listOf("GrandpaSingleAction"), started(), "at night only the door scene is allowed")
            if (v.world.horse.script.let { it as ScriptHorseController }.isRideRequested()) rides++
            else if (v.controller.isTimerRunning()) timers++
        }
        // Each run ends in exactly one of the two outcomes.
        assertTrue(rides > 0 && timers > 0 && rides + timers == 25, "rides $rides, timers $timers")
    }

    @Test
    fun `the most frequent chicken record chooses the scene`() {
        // The most frequent record decides, not the first one: 7, 25, 25 leads to the single
        // action and 25, 3, 3 to the bench chicken scene.
        for ((records, scene) in listOf(listOf(7, 25, 25) to "GrandpaSingleAction", listOf(25, 3, 3) to "GrandpaBenchChicken")) {
            lines.clear()
            val v = village(records = records)
            v.controller.start()
            v.stage.ticker.run(30 * 60_000L) { started().drop(1).contains(scene) }
            assertTrue(started().drop(1).contains(scene), "$records: ${started()}")
        }
    }

    @Test
    fun `unprovided temperatures skip their checks and feels-like falls back to the temperature`() {
        // Builds a winter village with temperature t and feels-like value feels, and returns the
        // outcome of starting the snowman.
        fun snowman(t: Float, feels: Float) = village("winter", t, feels).let { v ->
            v.controller.start()
            v.controller.tryStartActionWith(0) {}.first
        }
        val ok = VillageActorController.Outcome.SUCCESS
        val no = VillageActorController.Outcome.FAILED
        // With both unprovided, or with only feels-like at -5, the checks pass; feels-like missing
        // falls back to 10 and fails; -5 with a feels-like of 10 fails too, so feels-like is
        // checked on its own.
        assertEquals(ok, snowman(Float.NaN, Float.NaN))
        assertEquals(ok, snowman(Float.NaN, -5f))
        assertEquals(no, snowman(10f, Float.NaN))
        assertEquals(no, snowman(-5f, 10f))
    }

    @Test
    fun `a behaviour step spends energy down to a floor and the season follows the landscape`() {
        val v = village()
        v.controller.start()
        val mood = v.controller.mood
        mood.setEnergy(0.5f)
        v.controller.startBehaviorStep()
        // At stage 0 a step sets energy straight to 0.05, whatever it was before.
        assertEquals(0.05f, mood.getEnergy(), "stage 0 sets it straight to 0.05")
        mood.addTime(1f)
        mood.setEnergy(0.5f)
        v.controller.startBehaviorStep()
        // At stage 1 a step spends 0.1 (0.5 becomes 0.4), but never below 0.05: 0.12 - 0.1 = 0.02
        // is raised to 0.05.
        assertEquals(0.4f, mood.getEnergy(), 1e-6f)
        mood.setEnergy(0.12f)
        v.controller.startBehaviorStep()
        assertEquals(0.05f, mood.getEnergy())
        // An override makes the next scene use "normal"; without one a winter village at -5 uses
        // winter2.
        v.controller.setSeasonOverride("normal")
        v.controller.startWellScene()
        assertEquals("normal", v.controller.season)
        assertEquals("winter2", village("winter", -5f).controller.also { it.startWellScene() }.season)
        // A village in the west area gets the american skins even when the "normal" override is
        // set.
        for ((season, skin) in listOf("summer" to "american", "winter" to "winter_american")) {
            val west = Village(season, 0f, Float.NaN, 12, emptyList(), Location.Area.WEST)
            assertEquals(skin, west.controller.also { it.setSeasonOverride("normal"); it.startWellScene() }.season, "the west area comes before the override")
        }
    }

    @Test
    fun `a weather change starts the day anew until the controller is disposed`() {
        val v = village()
        v.controller.start()
        val mood = v.controller.mood
        mood.addTime(1f)
        // A weather change takes the mood from stage 1 back to stage 0.
        v.weather.onChange.dispatch()
        assertEquals(0, mood.getStage())
        mood.addTime(1f)
        // After dispose, a weather change leaves the stage at 1.
        v.controller.dispose()
        v.weather.onChange.dispatch()
        assertEquals(1, mood.getStage(), "the disposed controller no longer hears the weather")
    }

    @Test
    fun `a holiday keeps out the scenes that don't allow it, and so does tiredness`() {
        val v = village(hour = 11)
        v.weather.calendar.holiday = true
        v.controller.start()
        val ids = HashSet<String>()
        // The condition always returns false, so the full simulated hour runs while the id of
        // every current scene is recorded.
        v.stage.ticker.run(60 * 60_000L) { (v.controller.getCurrentScript() as? GrandpaScene)?.let { ids.add(it.getDefinitionId()) }; false }
        // Over the hour more than five distinct scenes run on the holiday, and none of them is
        // mowing, digging or yard work.
        assertTrue(ids.size > 5 && ids.none { it in setOf("grandpa_mow", "grandpa_digging", "grandpa_yard_work") }, "$ids")
        val mood = v.controller.mood
        mood.setEnergy(0.2f)
        // At energy 0.2 the dog game is refused; at energy 1 it starts.
        assertEquals(VillageActorController.Outcome.FAILED, v.controller.tryStartAction(v.world.dog, 0) {}.first, "the dog game doesn't allow tired")
        mood.setEnergy(1f)
        assertEquals(VillageActorController.Outcome.SUCCESS, v.controller.tryStartAction(v.world.dog, 0) {}.first)
    }
}
