/*
 * Runs a scene in which the grandpa walks to one of two navigation nodes, digs, and leaves. It
 * works by queueing actions into the base scene. activate picks the dig spot and queues the
 * walk-in, and chooseNextAction queues the next batch of inner tasks. Each task plays animations
 * on track 0 and ends through runOnTrack or finishWith. The tasks share scene fields: digPosition
 * and beginPosition, which tasks write and later code reads; the shovel and chest flags, which
 * guard adding tracks; raining, set from the event bus; and fading, read by updateFading. The
 * "rain" listener is registered in activate and unregistered in dispose.
 */
package app.grandpa

import npc.action.DelayAction
import npc.action.EndAction
import npc.action.FinishAction
import npc.action.MoveAction
import npc.action.MoveAction.MoveState
import npc.action.PauseAction
import npc.action.ResetAction
import npc.action.RouteToNodeAction
import npc.action.SetModeAction
import npc.action.SpineAction
import kotlin.math.sign
import events.EventBus
import emotion.Mood
import geom.Vec2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.Actor
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Scena in cui il nonno scava.
 */
class GrandpaDigging(controller: Controller, actor: Actor, private val mood: Mood, flags: Int = 0): GrandpaScene("grandpa_digging", controller, actor, flags), EventBus.EventListener {

    /**
     * Set only by onRain and never cleared here. Once true, chooseNextAction queues the leaving
     * sequence and every DigsTask finishes on its next update.
     */
    private var raining = false
    /**
     * Set by DigDeepTask. From then on, updateFading lowers the alpha of the extra actor's spine.
     */
    private var fading = false
    /**
     * Either 36 or 20, picked in activate. Node 20 adds an offset route and is also passed to
     * setStep(2) when the walk-in is skipped.
     */
    private var digNode = 0
    /**
     * The extra "diging_add" actor built in initActors. It stays null until then, so every use
     * checks for null.
     */
    private var animationActor:Actor? = null

    /**
     * These flags mirror whether each track is currently added, so the setters add or clear a
     * track only when the state changes.
     */
    private var shovelFrontShown = false
    private var shovelBackShown = false
    private var chestShown = false

    /**
     * Code refers to these entries by index, so reordering changes what plays. For example,
     * ActionTask(1) plays dig_start2, ActionTask(3) plays dig_finish2, ActionTask(5) plays
     * dig_sweat and ActionTask(16) plays forgot_something.
     */
    private val animations = arrayOf(
            "diging/dig",
            "diging/dig_start2",
            "diging/dig_treasure",
            "diging/dig_finish2",
            "diging/rotation",
            "diging/dig_sweat",
            "diging/dig_hole",
            "diging/throw_out_oil",
            "diging/throw_out_shovel",
            "diging/throw_out_treasure",
            "diging/climb_out",
            "diging/climb_out_shovel",
            "diging/climb_out_treasure",
            "diging/hole_shovel",
            "diging/hole_treasure",
            "mini_scene/scratch_head",
            "mini_scene/forgot_something")

    /**
     * These are played on the extra actor's spine, not on the grandpa. Index 2 is also the name
     * given to createActor in initActors.
     */
    private val extraAnimations = arrayOf(
            "dig_hole",
            "idle",
            "oil_jet")

    /**
     * Computed once at construction. getScaleFor uses this cached value for most scene animations
     * but recomputes 1/speed() for dig_hole and throw_out_oil.
     */
    private val inverseSpeed = (1f/speed())

    /**
     * Either 0 or 1, fixed for the whole scene. Variant 0 loops dig lines with a chance of
     * treasure, and variant 1 goes straight to a DigDeepTask ending.
     */
    private val variant = random().nextInt(2)

    /**
     * Returns early when the state is unchanged, so repeated calls never stack duplicate "shovel"
     * tracks.
     */
    private fun setShovelFrontShown(shown:Boolean) {
        if (shown == shovelFrontShown) return
        shovelFrontShown = shown
        if (shown) {
            addTrack(0, 0, "shovel",
                    null, 0f, 1f,
                    Vec2(-65f, 55f) / -130f,
                    Vec2(0f), 0f, 130f
            )
        } else {
            clearTrack("shovel")
        }
    }

    /**
     * Keeps its own flag, separate from the front shovel, and adds the track with 1 instead of 0
     * as the first argument.
     */
    private fun setShovelBackShown(shown:Boolean) {
        if (shown == shovelBackShown) return
        shovelBackShown = shown
        if (shown) {
            addTrack(1, 0, "shovel",
                    null, 0f, 1f,
                    Vec2(-65f, 55f) / -130f,
                    Vec2(0f), 0f, 130f
            )
        } else {
            clearTrack("shovel")
        }
    }

    /**
     * Same guard pattern as the shovel setters. The chest is shown by TreasureTask and by
     * DigDeepTask ending 2.
     */
    private fun setChestShown(shown:Boolean) {
        if (shown == chestShown) return
        chestShown = shown
        if (shown) {
            addTrack(0, 2, "chest",
                    null, 0f, 1f,
                    Vec2(0f, 10f))
        } else {
            clearTrack("chest")
        }
    }


    /**
     * Replaces any listener on the entry and ignores a null entry. Only keyed events (type 5) play a
     * sound.
     */
    private fun attachListener(entry: SpineTrackEntry?) {
        // gli eventi "snd_<nome>" suonano <nome>.ogg
        entry?.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
            if (type == 5 && eventName.startsWith("snd_")) {
                // Drops the four-character "snd_" prefix; for example, "snd_dig" plays "dig.ogg".
                val soundName = eventName.substring(4) + ".ogg"
                playSound(soundName)
            }
        }
    }

    /**
     * Creates the "chest" and "shovel" actors that addTrack and clearTrack refer to by name. It
     * also creates the extra actor on layer 1, used by DigDeepTask and by the fade.
     */
    override fun initActors() {
        super.initActors()
        createActor("chest", "animation", 1f)
        createActor("shovel", "animation", 1f)
        val digActor = createActor("diging_add", extraAnimations[2], actor.scale)
        digActor.setLayer(1)
        animationActor = digActor
    }

    override fun getLayerOffset(name: String, t: Float): Float {
        // checkNotNull throws an IllegalStateException if nothing is playing on track 0.
        val currentTrack = checkNotNull(spine.state.getCurrent(0))
        // avanzamento del ciclo corrente, 0..1
        val progress = (currentTrack.trackTime / currentTrack.trackDuration) % 1
        // Only the dig loop gets an offset: half of walkSpeed() inside a fixed slice of each
        // cycle, otherwise 0. For example, trackTime 1.5 with duration 2 gives progress 0.75,
        // which is inside the slice, while trackTime 2.7 gives 1.35 % 1 = 0.35, which yields 0.
        return if (name == animations[0]) {
            if (0.67391306f <= progress && progress <= 0.8152174f) {
                    return walkSpeed() * 0.5f
            } else {
                0f
            }
        } else {
            super.getLayerOffset(name, t)
        }
    }

    /**
     * Ignores events with any other name. On "rain" it also queues SetModeAction("run").
     */
    fun onRain(event: EventBus.Event) {
        if (event.name == "rain") {
            raining = true
            addAction(SetModeAction("run"))
        }
    }

    /**
     * Cuts with no blend out of hole_shovel and into dig_start2, dig_finish2, throw_out_shovel or
     * throw_out_treasure. Every other pair uses the base scene's timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == animations[13]) { // hole_shovel
            return 0f
        }
        return if (listOf(animations[1], animations[3],
                        animations[8], animations[9]).contains(next)) {
            0f
        } else super.getTransitionTime(cur, next)
    }

    /**
     * Walking forward out of dig or dig_sweat passes through "diging/rotation", while any other
     * scene animation uses "rotation/0". Walking backward from either returns null.
     */
    override fun getAnimationToWalk(walkAnim: String, forward:Boolean): String? {
        return if (walkAnim == animations[0] || walkAnim == animations[5]) {
            if (forward) {
                animations[4] // rotation
            } else {
                null
            }
        } else if (animations.contains(walkAnim)) {
            if (forward) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.getAnimationToWalk(walkAnim, forward)
        }
    }

    private var digPosition = Vec2(0f,0f)
    /**
     * For node 20 the dig spot lies beyond the node, on the line from node 3. For example, node 3
     * at (0,0) and node 20 at (100,0) give an offset of (99,0) and a spot at (199,0). The walk-in
     * then routes to node 3 and moves with that offset.
     */
    override fun activate() {
        var offset = Vec2(0f)
        digNode = listOf(36, 20).random()
        if (digNode == 20) {
            offset = navigation().node(digNode).position().minus(navigation().node(3).position()) * 0.99f
            digPosition = navigation().node(digNode).position() + offset
        } else {
            digPosition = navigation().node(digNode).position()
        }
        addAction(IntroAction())
        addAction(SetupAction())
        // With start flag 1, the walk-in is skipped and the actor is placed straight at the dig
        // spot. The second Vec2 component goes to worldZ.
        if (hasStartFlag(1)) {
            actor.worldX = digPosition.toArray()[0]
            actor.worldZ = digPosition.toArray()[1]
            if (digNode == 20 ) {
                setStep(2)
            }
        } else  {
            // A one-in-five chance of the detour queued by queueStartTasks before the normal
            // walk-in.
            if (random().nextInt(5) == 0) {
                queueStartTasks(digNode)
            }
            addAction(ShowSpadeTask(true))
            addAction(PauseAction())
            addAction(SetTrack(0))
            // WalkAction is added only when the mood is sad and walking is not blocked.
            if (mood.isSad() && !isWalkBlocked()) addAction(WalkAction())
            if (digNode == 20) {
                addAction(RouteToNodeAction(3))
                var moveAction = MoveAction(digNode, MoveState.MOVE_OFFSET)
                moveAction.setOffset(offset)
                addAction(moveAction)
            } else {
                addAction(RouteToNodeAction(digNode))
            }
            addAction(ResetAction())
        }
        // The queue is filled before super.activate runs, and the rain listener is registered only
        // afterwards.
        super.activate()
        eventBus().register("rain", this)
    }

    /**
     * getTrackAnimNames()[0] is assumed to exist. Any animation other than the dig loop, including
     * the first call, takes the not-digging branch.
     */
    override fun chooseNextAction() {
        // True only when track 0 last played "diging/dig".
        val isDigging = listOf(animations[0]).contains(getTrackAnimNames()[0])
        // A scene older than 180 (in getSceneAge units) leaves the same way as rain: dig_finish2,
        // back to the dig node, then node 2.
        if (raining || getSceneAge() > 180) {
            addAction(ActionTask(3))
            addAction(ShowSpadeTask(true))
            addAction(MoveAction(digNode, MoveState.MOVE))
            addAction(RouteToNodeAction(2))
            addAction(PauseAction())
            addAction(ClearTracks())
            addAction(EndAction())
            return
        }
        when (variant) {
            0 -> {
                if (isDigging) {
                    // A one-in-five chance per call of the treasure ending, which ends the scene.
                    if (random().nextInt(5) == 0) {
                        addAction(TreasureTask())
                        addAction(MoveAction(digNode, MoveState.MOVE))
                        addAction(RouteToNodeAction(2))
                        addAction(PauseAction())
                        addAction(ClearTracks())
                        addAction(EndAction())
                    } else {
                        // The chance of a sweat break is sqrt(1 - mood level); a level of 0.19
                        // gives sqrt(0.81) = 0.9. The break plays animations[5] (dig_sweat)
                        // despite the variable name.
                        val frequency = sqrt((1f-mood.level()).toDouble()).toFloat()
                        val pickOil = random().nextFloat() < frequency
                        // This distance is measured from beginPosition, which the last
                        // BeginLineTask set. Beyond 125 to the right, track 1 is used; beyond 125
                        // to the left, track 2. Otherwise the grandpa digs 140 more, split into 75
                        // and 65 around a break.
                        val delta = actor.worldX - beginPosition.toArray()[0]
                        if (delta > 0 && abs(delta) > 125) {
                            if (pickOil) {
                                addAction(ActionTask(5))
                            }
                            addAction(TrackSwitch(1))
                            addAction(BeginLineTask())
                            addAction(DigsTask(10))
                        } else if (delta < 0 && abs(delta) > 125) {
                            if (pickOil) {
                                addAction(ActionTask(5))
                            }
                            addAction(TrackSwitch(2))
                            addAction(BeginLineTask())
                            addAction(DigsTask(10))
                        } else {
                            if (pickOil) {
                                addAction(DigsTask(75))
                                addAction(ActionTask(5))
                                addAction(DigsTask(65))
                            } else {
                                addAction(DigsTask(140))
                            }
                        }
                    }
                } else {
                    // This first line starts with dig_start2 and a 10-unit dig. The next call then
                    // sees the dig loop on track 0.
                    addAction(ShowSpadeTask(false))
                    addAction(ActionTask(1))
                    addAction(BeginLineTask())
                    addAction(DigsTask(10))
                }
            }

            1 -> {
                addAction(ShowSpadeTask(false))
                addAction(ActionTask(1))
                addAction(BeginLineTask())
                addAction(DigsTask(10))
                // Picks one of the four DigDeepTask endings, 0 to 3, and then ends the scene.
                val ending = random().nextInt(4)
                addAction(DigDeepTask(ending))
                addAction(MoveAction(digNode, MoveState.MOVE))
                addAction(RouteToNodeAction(2))
                addAction(PauseAction())
                addAction(ClearTracks())
                addAction(EndAction())
            }
        }
    }

    /**
     * The event bus unregistration happens here, before super.dispose.
     */
    override fun dispose(){
        if (animationActor != null) {
            animationActor!!.dispose()
        }
        clearTrack("chest")
        clearTrack("shovel")
        eventBus().unregister(this)
        super.dispose()
    }


    private fun getSpineObject():SpineObject? {
        return if (animationActor != null) animationActor!!.spine else null
    }

    /**
     * Alpha drops by dt/9000, so a full alpha of 1 needs 9000 in dt units to reach 0; dt = 16
     * removes about 0.0018.
     */
    override fun updateFading(dt:Long) {
        super.updateFading(dt)
        val spineObject = getSpineObject()
        if (fading && spineObject != null) {
            spineObject.alpha = spineObject.alpha - (dt / 1000f / 9f)
        }
    }

    /**
     * Walks to node 3, or to node 34 for any other node, plays forgot_something, returns to node 2
     * and clears tracks. The normal walk-in queued by activate follows after the delay.
     */
    private fun queueStartTasks(digNode:Int) {
        addAction(SetTrack(0))
        if (mood.isSad() && !isWalkBlocked()) addAction(WalkAction())
        if (digNode == 20) {
            addAction(RouteToNodeAction(3))
        } else {
            addAction(RouteToNodeAction(34))
        }
        addAction(ResetAction())
        addAction(ActionTask(16))
        addAction(RouteToNodeAction(2))
        addAction(PauseAction())
        addAction(ClearTracks())
        addAction(DelayAction(1000))
    }

    override fun getScaleFor(trackIndex:Int, name:String): Float {
        return if (name == animations[6] || name == animations[7]) { // dig_hole, throw_out_oil
            1/speed()
        } else if (animations.contains(name)) {
            inverseSpeed
        } else {
            super.getScaleFor(trackIndex, name)
        }
    }

    /**
     * Expects an EventBus.Event; any other type fails the cast with a ClassCastException.
     */
    override fun onEvent(e: Any?) {
        onRain(e as EventBus.Event)
    }

    /**
     * Plays dig_treasure once and passes runOnTrack a block that shows the chest.
     */
    inner class TreasureTask:SpineAction() {
        private val label:String = "treasure"

        override fun getLabel():String { return label }

        override fun update(dt:Float) {
            runOnTrack(0, dt, {
                setChestShown(true)
            })
        }

        override fun start() {
            playAnimation(0, animations[2], false)
        }
    }

    /**
     * Ends within start. Its only effect is to record the line's starting position for the
     * distance check in chooseNextAction.
     */
    inner class BeginLineTask:SpineAction() {
        private val label:String = "beginLine"

        override fun getLabel():String { return label }

        override fun start() {
            beginPosition = this@GrandpaDigging.getPosition()
            this@GrandpaDigging.finishWith(FinishAction())
        }
    }

    /**
     * Read by chooseNextAction. It stays at (0,0) until the first BeginLineTask starts.
     */
    private var beginPosition = Vec2(0f,0f)

    /**
     * Depth selects the ending: 0 climbs out, 1 throws the oil out and plays the oil jet, 2 throws
     * out the treasure and shows the chest, and 3 throws out the shovel. update keeps the extra
     * actor on the grandpa's position, 4 higher in Y.
     */
    inner class DigDeepTask(private val depth:Int):SpineAction() {
        private val label = "digDeep"

        override fun getLabel():String { return label }

        override fun update(dt:Float) {
            val actor = this@GrandpaDigging.animationActor
            if (actor != null) {
                actor.setVisible(true)
                actor.worldX = this@GrandpaDigging.actor.worldX
                actor.worldY = this@GrandpaDigging.actor.worldY+4
                actor.worldZ = this@GrandpaDigging.actor.worldZ
            }
            runOnTrack(0, dt, {
                fading = true
                when(depth) {
                    3 -> {
                        setShovelFrontShown(true)
                        setShovelBackShown(true)
                    }
                    2 -> {
                        setChestShown(true)
                    }
                }
            })
        }

        override fun start() {
            var entry = playAnimation(0, animations[6], false)
            this@GrandpaDigging.attachListener(entry)
            val actor = this@GrandpaDigging.animationActor
            if (actor != null) {
                actor.direction = this@GrandpaDigging.actor.direction

            }
            var spine = this@GrandpaDigging.getSpineObject()
            if (spine != null) {
                // A default mix of 0 makes the extra actor switch to dig_hole with no blend.
                spine.setDefaultMix(0f)
            }
            spine =  this@GrandpaDigging.getSpineObject()
            if (spine != null) {
                spine.setAnimation(0, extraAnimations[0], false)
            }
            // Each ending is chained with runOnComplete on the dig_hole entry. If that entry is
            // null, no ending animation is queued.
            when(depth) {
                0 ->
                    entry?.runOnComplete {
                        playAnimation(0, animations[10], false)
                        this@GrandpaDigging.setShovelFrontShown(false)
                    }
                1 ->
                    entry?.runOnComplete {
                        playAnimation(0, animations[7], false)
                        playAnimation(0, animations[15], false, true)
                        var spineOilJet = this@GrandpaDigging.getSpineObject()
                        if (spineOilJet != null) {
                            spineOilJet.setAnimation(0, extraAnimations[2], false)
                        }
                        this@GrandpaDigging.setShovelFrontShown(false)
                    }
                2 ->
                    entry?.runOnComplete {
                        val ent = playAnimation(0, animations[9], false)
                        this@GrandpaDigging.attachListener(ent)
                        playAnimation(0, animations[12], false, true)
                        playAnimation(0, animations[14], false, true)
                        this@GrandpaDigging.setShovelFrontShown(false)
                    }
                3 ->
                    entry?.runOnComplete {
                        val ent = playAnimation(0, animations[8], false)
                        this@GrandpaDigging.attachListener(ent)
                        playAnimation(0, animations[11], false, true)
                        val entTake = playAnimation(0, animations[13], false, true)
                        this@GrandpaDigging.attachListener(entTake)
                    }
            }
        }
    }

    /**
     * Depth is a distance along X, not a count of digs. For example, DigsTask(10) starting at x
     * 300 finishes once |x - 300| >= 10, or earlier on rain or after age 180.
     */
    inner class DigsTask(private val depth:Int):SpineAction() {

        private val label = "digs($depth)"
        override fun getLabel():String { return label }

        override fun update(dt:Float) {
            val direction = sign(facing())
            val speed = this@GrandpaDigging.moveSpeed()
            // When moveSpeed() is not positive, moveBy gets a fixed range of 6 instead of
            // moveDistance().
            var range = 6f
            if (speed > 0f) {
                range = this@GrandpaDigging.moveDistance()
            }
            val dx = speed * direction
            this@GrandpaDigging.moveBy(Vec2(dx,0f), range, dt)

            val delta = Math.abs(this@GrandpaDigging.actor.worldX - this@GrandpaDigging.digPosition.toArray()[0])
            if (this@GrandpaDigging.raining || this@GrandpaDigging.getSceneAge() > 180 || delta >= depth) {
                this@GrandpaDigging.finishWith(FinishAction())
            }
        }

        override fun start() {
            // Overwrites the dig spot chosen in activate, so every line measures its distance from
            // where it started.
            this@GrandpaDigging.digPosition = this@GrandpaDigging.getPosition()
            val entry = playAnimation(0, animations[0], true)
            this@GrandpaDigging.attachListener(entry)
        }

    }

    /**
     * Index points into animations. The task plays that animation once and finishes through
     * runOnTrack.
     */
    inner class ActionTask(private val index: Int):SpineAction () {
        private val label ="action($index)"

        override fun getLabel():String { return label }

        override fun update(dt:Float) {
            runOnTrack(0, dt)
        }

        override fun start() {
            playAnimation(0, animations[index], false)
        }
    }

    /**
     * Sets only the front shovel, then finishes within start.
     */
    inner class ShowSpadeTask(private val show:Boolean):SpineAction () {
        private val label = "showSpade($show)"

        override fun getLabel():String { return label }

        override fun start() {
            this@GrandpaDigging.setShovelFrontShown(show)
            this@GrandpaDigging.finishWith(FinishAction())
        }
    }

    init {
        // Marks the scene as restartable in the base scene.
        setRestartable(true)
    }

    companion object

}
