package app.grandpa

import config.Settings
import example.Village
import stage.Trace

/** The village as the start builds it, collecting the lines it prints; a scene started from a start method and run. */
class SceneRun(season: String = "summer", temperature: Float = 20f, records: List<Int> = emptyList()) {
    val lines = ArrayList<String>()
    val v = Village(season, temperature, Float.NaN, 12, records)
    val text get() = lines.joinToString("\n")

    init {
        Trace.out = { l: String -> lines.add(l) }
        Trace.time = 0
    }

    /** Starts the controller on the frozen landscape, as the start does, calls [begin] and rains at [rainAt] s. */
    fun start(rainAt: Long? = null, begin: VillageActorController.() -> Unit): GrandpaScene {
        Settings.isFrozen = true
        v.controller.start()
        Settings.isFrozen = false
        v.controller.begin()
        rainAt?.let { v.stage.ticker.runLater(v::rain, it * 1000) }
        return v.controller.getCurrentScript() as GrandpaScene
    }

    /** Runs simulated time until [scene] is over or [until] holds. */
    fun run(scene: GrandpaScene, until: () -> Boolean = { false }) = v.stage.ticker.run(10 * 60_000L) { !scene.isRunning || until() }
}
