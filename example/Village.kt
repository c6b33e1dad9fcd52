package example

import app.grandpa.GrandpaScene
import app.grandpa.VillageActorController
import village.GameWorld
import village.Location
import village.VillageLandscape
import config.Settings
import core.engine.Engine
import events.EventBus
import landscape.Calendar
import landscape.LandscapeContext
import landscape.LandscapeView
import landscape.Moment
import landscape.Season
import landscape.Temperature
import landscape.Weather
import horse.ScriptHorseController
import scene.Actor
import scene.Container
import stage.Stage
import stage.Trace
import street.behavior.ScriptDogController
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** The village as the host builds it: its landscape, world, characters and grandpa's controller. */
class Village(season: String, temperature: Float, feelsLike: Float, hour: Int, records: List<Int>, area: Location.Area = Location.Area.EAST) {
    val stage = Stage()
    val moment = Moment(hour * 60f)
    val weather = Weather(Temperature(temperature), Temperature(feelsLike), Calendar(moment))
    val context = LandscapeContext(Season(season), weather, moment)
    val world = GameWorld(Container(), context)
    val landscape = LandscapeView(stage, context, VillageLandscape(world, Location(area)))
    val grandpa = actor("grandpa", 2)
    val controller = VillageActorController(grandpa)

    init {
        Engine.ticker = stage.ticker
        grandpa.isVisible = false
        grandpa.script = controller
        // Grandpa's skeleton data: the throw lets go of the stick between the hand's 20th frame and the dog's catch at the 30th.
        grandpa.spineObject.state.eventKeys["dog/throw_stick"] = listOf(25 / 30f to "stick")
        // The woodcutter's chops sound as the axe meets the log.
        for (chop in listOf("choop_wood", "choop_wood_fail", "choop_wood_fail_2")) grandpa.spineObject.state.eventKeys["woodcutter/$chop"] = listOf(0.5f to "snd")
        world.dog = place(LandscapeActor(world, "dog"), 36).also { it.script = ScriptDogController(it).apply { start() } }
        world.horse = actor("horse", 21)
        world.pig = GameWorld.Pig().also { place(it, 23) }
        actor("chicken", 20)
        actor("well_spn", 33)
        for (id in records) world.getActionRecords().records.add(GameWorld.ActionRecord(id))
        val horseScript = ScriptHorseController(world.horse).also { world.horse.script = it }
        horseScript.onRide = { riding ->
            controller.isHorseRequested = riding
            if (riding) controller.tryStartNextAction()
        }
        stage.ticker.add { moment.minutes += it / 60000f }
    }

    private fun actor(name: String, node: Int) = place(Actor(name), node)

    private fun place(a: Actor, node: Int): Actor {
        a.landscapeView = landscape
        a.worldPositionXZ = world.walkGraph.node(node).position()
        world.getContainer().addChild(a)
        return a
    }

    /** The rain begins: the weather changes and the village hears it. */
    fun rain() {
        Trace.print("rain begins")
        weather.isRaining = true
        weather.onChange.dispatch()
        world.eventBus.post(EventBus.Event("rain", sticky = true))
    }

    /** Calls the controller's public start method [name] with [args]: numbers, booleans or words. */
    fun call(name: String, args: List<String>) {
        fun given(m: java.lang.reflect.Method) = m.parameterTypes.count { it != Actor::class.java && it != Function1::class.java }
        val exact = controller.javaClass.methods.firstOrNull { it.name == name && given(it) == args.size }
        // Arguments left out take the method's defaults, through the form Kotlin makes for them.
        val m = exact ?: controller.javaClass.methods.firstOrNull { it.name == "$name\$default" && given(it) - 3 >= args.size }
            ?: throw IllegalArgumentException("no start method $name with ${args.size} arguments")
        val given = args.iterator()
        var mask = 0
        val types = if (exact != null) m.parameterTypes.toList() else m.parameterTypes.toList().subList(1, m.parameterCount - 2)
        val values = types.mapIndexed { i, t ->
            when {
                t == Actor::class.java -> world.dog
                t == Function1::class.java -> { s: GrandpaScene -> s.setSpeed(controller.mood.getSpeed()) }
                !given.hasNext() -> { mask = mask or (1 shl i); if (t == Boolean::class.java) false else 0 }
                t == Int::class.java -> given.next().toInt()
                t == Boolean::class.java -> given.next().toBooleanStrict()
                t == Float::class.java -> given.next().toFloat()
                else -> given.next()
            }
        }
        if (exact != null) m.invoke(controller, *values.toTypedArray()) else m.invoke(null, controller, *values.toTypedArray(), mask, null)
    }
}

/**
 * `village [METHOD ARG...] [--at SECONDS] [--season S] [--temperature C] [--feels-like C] [--hour H] [--minutes M]
 * [--rain-at SECONDS] [--records IDS] [--holiday] [--energy E] [--west] [--season-override NAME]`: grandpa's
 * controller started as the landscape starts it, or its start method METHOD called (at once on a frozen
 * landscape, or at SECONDS in the running village), for M simulated minutes (or until that scene ends).
 */
fun village(args: List<String>) {
    val options = HashMap<String, String>()
    val words = ArrayList<String>()
    var i = 0
    while (i < args.size) {
        val flag = args[i] in listOf("--holiday", "--west")
        if (args[i].startsWith("--")) options[args[i].drop(2)] = if (flag) "" else args.getOrElse(i + 1) { "" }.also { i++ } else words.add(args[i])
        i++
    }
    Trace.out = ::println
    val v = Village(
        options["season"] ?: "summer",
        options["temperature"]?.toFloat() ?: Float.NaN,
        options["feels-like"]?.toFloat() ?: Float.NaN,
        options["hour"]?.toInt() ?: 12,
        options["records"]?.split(",")?.filter { it.isNotBlank() }?.map { it.trim().toInt() } ?: emptyList(),
        if ("west" in options) Location.Area.WEST else Location.Area.EAST
    )
    v.weather.calendar.holiday = "holiday" in options
    options["energy"]?.let { v.controller.mood.setEnergy(it.toFloat()) }
    options["season-override"]?.let { v.controller.setSeasonOverride(it) }
    val ms = (options["minutes"]?.toFloat() ?: 60f) * 60000
    options["rain-at"]?.toFloat()?.let { v.stage.ticker.runLater(v::rain, (it * 1000).toLong()) }
    // The host asks the controller each frame whether the timer runs and whether grandpa may be interrupted.
    var answers: Pair<Boolean, Boolean>? = null
    v.stage.ticker.add {
        val now = v.controller.isTimerRunning() to v.controller.isInterruptible()
        if (now != answers) Trace.print("timer running: ${now.first}, interruptible: ${now.second}")
        answers = now
    }
    val at = options["at"]?.toFloat()
    // A start method called at once runs on a landscape that was frozen while the controller started.
    Settings.isFrozen = words.isNotEmpty() && at == null
    v.controller.start()
    Settings.isFrozen = false
    var scene: script.Script? = null
    val begin = {
        v.call(words[0], words.drop(1))
        scene = v.controller.getCurrentScript()
    }
    if (words.isNotEmpty()) if (at == null) begin() else v.stage.ticker.runLater(begin, (at * 1000).toLong())
    v.stage.ticker.run(ms.toLong()) { scene?.isRunning == false }
    val s = scene
    Trace.print("end: ${if (s == null) "time is up" else if (s.isRunning) "${s.javaClass.simpleName} still running" else "${s.javaClass.simpleName} over"}")
}
