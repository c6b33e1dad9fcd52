/*
 * Runs a village with the dog and the bench humans on the stage ticker, with the host posting the
 * events that the village would send. dog starts a script dog controller in a given mode. It
 * answers bench interaction requests and posts sticky bench and music events. In mode 3 it plays
 * grandpa's side of the stick game from a queue. creature makes a village creature speak, traces
 * its height for 2 s, then speaks again with no phrases and with no sound manager.
 */
package example

import character.ActorHelper
import character.Human
import events.EventBus
import human.HumanOffsets
import scene.Container
import sound.SoundManager
import stage.Stage
import stage.Trace
import street.behavior.DogBehavior
import street.behavior.HumanInteractionBehavior
import street.behavior.ScriptDogController
import street.creature.StreetCreatureContext
import street.creature.VillageCreature
import world.WalkGraph
import world.World
import landscape.LandscapeContext
import landscape.LandscapeView
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Same lookup as in the core command: the argument after name, or null when name is absent or
 * last.
 */
private fun arg(args: List<String>, name: String): String? = args.getOrNull(args.indexOf(name) + 1)?.takeIf { name in args }

/** The host's village: the stage, the landscape view with its sound manager, the world and the layer its actors stand in. */
private class DogVillage {
    val stage = Stage()
    val context = LandscapeContext(SoundManager())
    val view = LandscapeView(stage, context)
    val world = World(context, baseZ = 100f)
    /**
     * The layer goes onto the stage at once, so every actor added to it is on stage.
     */
    val layer = Container().also { stage.addChild(it) }

    fun actor(name: String, x: Float, z: Float) = LandscapeActor(world, name).also {
        it.worldX = x
        it.worldZ = z
        layer.addChild(it)
    }
}

fun dog(args: List<String>) {
    val mode = args.getOrNull(0)?.toIntOrNull() ?: return println(
        "dog MODE [--seconds N] [--music [N]] [--grandpa-bench] [--grandma-bench] [--fetch EVENT[:ARG],...]")
    Trace.out = ::println
    val v = DogVillage()
    val bus = v.world.eventBus
    // The node's y serves as depth. Each human stands at the bench's depth, shifted along x by its
    // own offset.
    val bench = WalkGraph.village.node(34).position()
    val humans = Human.values().associateWith {
        ActorHelper(v.actor(it.name.lowercase(), bench.x + HumanOffsets.offsetMap().getValue(it), bench.y))
    }
    val dog = v.actor("dog", bench.x - 150, bench.y + 50)
    val controller = ScriptDogController(dog)
    fun post(type: String, sender: ActorHelper? = null, target: Any? = null, sticky: Boolean = false) {
        Trace.print("host posts $type" + (target?.let { " $it" } ?: ""))
        bus.post(EventBus.Event(type, sender, target, sticky = sticky))
    }

    // The humans on their benches answer the dog's requests for interaction.
    val benchEvent = mapOf(Human.GRANDPA to "grandpa_bench", Human.GRANDMA to "grandma_bench")
    // A dog's request gets a response with code 1 only while that human's bench event is active.
    // Without --grandpa-bench or --grandma-bench, the request goes unanswered.
    bus.subscribe("interaction_request", object : EventBus.EventListener {
        override fun onEvent(e: Any?) {
            val human = ((e as EventBus.Event).sender as HumanInteractionBehavior).getHuman()
            Trace.print("dog asks $human for interaction")
            if (bus.isActive(benchEvent.getValue(human)))
                bus.post(EventBus.Event("interaction_response", humans.getValue(human), code = 1))
        }
    })
    if ("--grandpa-bench" in args) post("grandpa_bench", sticky = true)
    if ("--grandma-bench" in args) post("grandma_bench", sticky = true)
    // Gives -1 without --music, so the music is never posted. --music 20 gives 20000 ms. A missing
    // or non-numeric count gives Long.MAX_VALUE, which the ticker never reaches, so the music
    // plays to the end.
    val musicEnd = if ("--music" in args) arg(args, "--music")?.toLongOrNull()?.times(1000) ?: Long.MAX_VALUE else -1
    if (musicEnd >= 0) post("music_play", sticky = true)

    // Grandpa's part in the stick game: each event goes when the dog sits ready (or waiting, to be petted),
    // each throw asks to hear when the dog is back, and the stick reaches the dog's mouth 1 s into each jump.
    val fetch = ArrayDeque((arg(args, "--fetch") ?: "start,jump,throwover_start:30,go_to_initial,sausage,pet,finish")
        .split(",").takeIf { mode == 3 } ?: emptyList())
    // -1 means no catch is due. lastState starts at -1, so the first state is always traced.
    // nextReport starts at 0, so the first frame reports the dog's facing.
    var catchAt = -1L
    var lastState = -1
    var nextReport = 0L
    val ticker = v.stage.ticker
    ticker.add {
        val game = controller.getBehavior() as? DogBehavior
        if (game != null && game.state != lastState) {
            lastState = game.state
            Trace.print("dog state $lastState, ready ${game.isReady}, waiting ${game.isWaiting}")
        }
        if (ticker.time == catchAt) post("dog_fetch_catch", humans[Human.GRANDPA])
        val next = fetch.firstOrNull()
        // start goes as soon as a DogBehavior exists. Every other item waits until the dog is
        // ready or waiting and has no current action.
        if (next != null && game != null && (next == "start" || (game.isReady || game.isWaiting) && game.currentAction == null)) {
            fetch.removeFirst()
            // throwover_start:30 posts dog_fetch_throwover_start with target 30. jump has no
            // argument, so its target is null.
            val type = "dog_fetch_" + next.substringBefore(":")
            if (type == "dog_fetch_jump" || type == "dog_fetch_throwover_start") {
                // Clearing first leaves exactly one back-listener per throw.
                game.events.removeAll()
                game.events.add { Trace.print("grandpa hears the dog is back with the stick") }
            }
            post(type, humans[Human.GRANDPA], next.substringAfter(":", "").toIntOrNull())
            // The catch needs ticker.time to equal this value exactly.
            if (type == "dog_fetch_jump") catchAt = ticker.time + 1000
        }
        if (ticker.time == musicEnd) {
            Trace.print("host: music stops")
            bus.deactivate("music_play")
        }
        // Reports every 5000 ms. Direction 1 is reported as left.
        if (ticker.time >= nextReport) {
            nextReport += 5000
            Trace.print("$dog facing ${if (dog.direction == 1) "left" else "right"}")
        }
    }
    // The frame callback is added and the mode set before the controller starts.
    controller.setMode(mode)
    controller.start()
    ticker.run((arg(args, "--seconds")?.toLong() ?: 60) * 1000)
    Trace.print("end: $dog, mode ${controller.mode}, flags in the village: ${v.layer.children.count { it.name == "flag" }}")
}

fun creature(args: List<String>) {
    Trace.out = ::println
    val v = DogVillage()
    val c = VillageCreature(StreetCreatureContext(v.view, v.world))
    // The creature defaults to x 900 and z 200.
    c.worldX = arg(args, "--x")?.toFloat() ?: 900f
    c.worldZ = arg(args, "--z")?.toFloat() ?: 200f
    arg(args, "--delay")?.let { c.setBubbleDelay(it.toFloat()) }
    arg(args, "--amplitude")?.let { c.setBubbleAmplitude(it.toFloat()) }
    val phrases = (arg(args, "--phrases") ?: "hello,nice_weather").split(",").toTypedArray()
    v.layer.addChild(c)
    println("creature at x ${c.worldX}, z ${c.worldZ} (full volume at z ${v.world.baseZ}, view width ${v.view.viewWidth()})")
    c.phrases = phrases
    c.speak()
    var y = c.worldY
    // The callback returns false each time, so it never ends the 2 s run early. A line is traced
    // only when the height changes.
    v.stage.ticker.run(2000, 25) {
        if (c.worldY != y) Trace.print("creature y %.1f".format(c.worldY))
        y = c.worldY
        false
    }
    // The same creature speaks twice more, with no phrases and then with no sound manager.
    println("with no phrases:")
    c.phrases = null
    c.speak()
    println("with phrases and no sound manager:")
    c.phrases = phrases
    v.context.sound = null
    c.speak()
    println("done")
}
