/*
 * Runs the swimming scene for the grandpa, or for the duck variant when myIsDuck is set, as a
 * queue of actions on the scene. setup places the actor and queues the intro, the walk and the
 * approach to walk-graph node 18, chosen by mood and start flag. queueActions fills the swim loop,
 * whose length and pauses come from the mood. Inner action classes play the Spine animations, move
 * the actor and steer two splash actors from createActors, sharing myTargetX, myTargetOffset and
 * myModeAnimation through the outer class. A rain event rewrites the queue so the swimmer heads
 * ashore and the scene ends.
 */
package app.grandpa

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import npc.action.DoneAction
import npc.action.MoveAction
import npc.action.PauseAction
import npc.action.SetModeAction
import npc.action.SpineAction
import npc.action.EndAction
import npc.action.WaitAction
import npc.action.TimedAction
import scene.Actor
import script.TrackActions.ClearTracks
import script.TrackActions.SetTrack
import events.EventBus
import emotion.Mood
import core.audio.Sound
import core.engine.Engine
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import kotlin.reflect.KClass

/**
 * myIsDuck switches the animations, moves and splash handling between the grandpa and duck
 * variants; myMood sets hurry, playfulness, loop count and idle lengths.
 */
class GrandpaSwimming(controller: VillageActorController, actor: Actor, private val myIsDuck: Boolean, private val myMood: Mood, flags: Int = 0): GrandpaScene("grandpa_swimming", controller, actor, flags), EventBus.EventListener {
    private var myTargetX = 0.0f
    private var myTargetOffset = 0.0f
    /**
     * Set only by DuckSetModeWalk and DuckSetModeRun; while non-null it replaces the angle-based
     * animation choice and gets its own playback scale in animationScale.
     */
    private var myModeAnimation: String? = null
    private lateinit var mySplashActor: Actor
    private lateinit var mySplashLoopActor: Actor
    private lateinit var mySplashSound: Sound
    /**
     * Fixed at construction as the inverse of timeScale(), e.g. timeScale 2 gives 0.5; speedFor
     * returns it for the swim animations.
     */
    private var mySpeedFactor: Float = 1f / timeScale()

    private fun splashSpine(): SpineObject {
        return mySplashActor.spine
    }

    private fun splashLoopSpine(): SpineObject {
        return mySplashLoopActor.spine
    }

    override fun createActors() {
        super.createActors()
        // The one-shot splash serves jump, dive and surface, and the looping wake trails Swim;
        // each action places them again when it uses them.
        mySplashActor = createActor("water_pluh", "animation", 0.78124994f)
        mySplashLoopActor = createActor("water_splash", "animation", 0.23437499f)
        mySplashActor.name = "splash"
        mySplashLoopActor.name = "splash_loop"
    }

    override fun enterAction(openingStage: Int): Pair<String, String> {
        // The duck enters and leaves through its own home animations; the grandpa uses the base
        // scene's choice.
        if (myIsDuck) return Pair("duck/home_in", "open_home_in")
        return super.enterAction(openingStage)
    }

    override fun animationScale(name: String, delta: Float): Float {
        // The quack always plays at 0.1; the current mode animation plays at runScale() when its
        // name contains run, e.g. duck/run, and at runSpeed * swimSpeed otherwise, e.g. duck/walk.
        if (name == "duck/krya_krya") return 0.1f
        return if (name == myModeAnimation) if (name.contains("run")) runScale() else runSpeed * swimSpeed
        else super.animationScale(name, delta)
    }

    override fun exitAction(closingStage: Boolean): Pair<String, String> {
        if (myIsDuck) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.exitAction(closingStage)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            // Nothing changes once the swimmer is already coming ashore, so repeated rain events
            // do not restart the exit.
            if (currentActionType() !in listOf(ComeAshore::class, DuckComeAshore::class)) {
                // The queue is rebuilt from scratch; currentActionType() still reports the action
                // in progress, which the final replaceAction swaps for DoneAction so the new queue
                // takes over.
                clearActions()
                addAction(SetModeAction("walk"))
                // An interrupted Jump or TryWater is queued again so it plays through before the
                // way back.
                if (currentActionType() == Jump::class) {
                    addAction(Jump())
                } else if (currentActionType() == TryWater::class) {
                    addAction(TryWater())
                }
                // Reads as WaitAction, or else one of actionClasses other than TryWater,
                // HomeRunOut and the two duck mode actions; only then are swim-back steps added.
                if (currentActionType() in listOf(WaitAction::class) || currentActionType() in actionClasses
                    && currentActionType() !in listOf(TryWater::class, HomeRunOut::class, DuckSetModeRun::class, DuckSetModeWalk::class)) {
                    if (myIsDuck) {
                        addAction(DuckFlip(0))
                        addAction(DuckSwim(90))
                        addAction(DuckComeAshore())
                    } else {
                        // After Dive or during a WaitAction the grandpa surfaces facing direction
                        // 1; when facing direction 2 he first dives, then surfaces. He then swims
                        // to 140 past node 18, scaled as in Swim, idles 500 ms and climbs out.
                        if (currentActionType() == Dive::class || currentActionType() == WaitAction::class) {
                            addAction(Surface(0))
                        } else if (getDirection() == 2){
                            addAction(Dive())
                            addAction(Surface(0))
                        }
                        addAction(Swim(140))
                        addAction(IdleSwim(500))
                        addAction(ComeAshore())
                    }
                }
                // The closing steps match the end of queueActions: walk back to node 2, pause,
                // clear tracks, end the scene.
                addAction(MoveAction(2, MoveAction.MoveState.MOVE))
                addAction(PauseAction())
                addAction(ClearTracks())
                addAction(EndAction())
                replaceAction(DoneAction())
            }
        }
    }

    override fun onEvent(value: Any?) {
        // value must be an EventBus.Event; any other type makes the cast throw ClassCastException.
        onRainEvent(value as EventBus.Event)
    }

    /**
     * Returns the mix duration in seconds into next; the idle mix of 0.5 applies only when coming
     * straight from swimming/swim.
     */
    override fun transitionTime(cur: String, next: String): Float {
        if (next == "swimming/float") return 0.0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0.0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0.0f
        return super.transitionTime(cur, next)
    }

    override fun queueActions() {
        addAction(Jump())
        // Worked example: energy 0.5 gives 2.5, rounded to 3 loops; energy 0.05 rounds to 0 and is
        // raised to 1. Calmness 0.5 gives idleMax 4500 + 6000 = 10500 ms as the upper bound of the
        // sit-back waits.
        val iterations = (myMood.energy * 5f).roundToInt().coerceAtLeast(1)
        val idleMax = (myMood.calmness * 9000).toInt() + 6000
        for (i in 0 until iterations) {
            // Each duck loop swims out to 350 past node 18, drifts to 750 by slide or sit-back,
            // may quack and turns to direction 1, then swims in to 450, drifts to 200 and turns to
            // direction 2.
            if (myIsDuck) {
                addAction(DuckSwim(350))
                if (randomPicker().nextBoolean()) {
                    addAction(DuckSlide(750))
                } else {
                    addAction(DuckSitBack(750))
                    addAction(WaitAction(randomPicker().nextInt(4000, idleMax)))
                }
                if (randomPicker().nextBoolean()) {
                    addAction(DuckQuack())
                }
                addAction(DuckFlip(0))
                // The last loop skips the return turn and ends by drifting to 90 past node 18,
                // where DuckComeAshore takes over.
                if (i < iterations-1) {
                    addAction(DuckSwim(450))
                    if (randomPicker().nextBoolean()) {
                        addAction(DuckSlide(200))
                    } else {
                        addAction(DuckSitBack(200))
                        addAction(WaitAction(randomPicker().nextInt(4000, idleMax)))
                    }
                    addAction(DuckFlip(1))
                } else { //Last iteration
                    addAction(DuckSwim(350))
                    addAction(DuckSlide(90))
                }
            } else {
                // Each grandpa loop: wait 3 to 5 s, surface facing direction 2, idle, swim to 550,
                // dive, wait, surface facing direction 1, idle, swim back to 120, dive.
                addAction(WaitAction(randomPicker().nextInt(3000, 5000)))
                addAction(Surface(1))
                addAction(IdleSwim(randomPicker().nextInt(1000, 5000)))
                addAction(Swim(550))
                addAction(Dive())
                addAction(WaitAction(randomPicker().nextInt(3000, 5000)))
                addAction(Surface(0))
                addAction(IdleSwim(randomPicker().nextInt(1000, 5000)))
                addAction(Swim(120))
                addAction(Dive())
            }
        }
        if (myIsDuck) {
            addAction(DuckComeAshore())
        } else {
            // After the last dive the grandpa resurfaces facing direction 1 before climbing out.
            addAction(WaitAction(500))
            addAction(Surface(0))
            addAction(ComeAshore())
        }
        // Walks back to walk-graph node 2, the node setup starts from, then the scene ends.
        addAction(MoveAction(2, MoveAction.MoveState.MOVE))
        addAction(PauseAction())
        addAction(ClearTracks())
        addAction(EndAction())
    }

    override fun registerListener() {
        super.registerListener()
        eventBus().unsubscribe(this)
        mySplashActor.dispose()
        mySplashLoopActor.dispose()
    }

    override fun setup() {
        // The actor starts hidden at node 2, two units further along z; HomeRunOut and the duck
        // mode actions set it visible again.
        val start = walkGraph().getNode(2).position
        actor.worldX = start.data()[0]
        actor.worldZ = start.data()[1]+2
        actor.visible = false
        // Loaded on each setup; Jump plays it directly for the duck and through playSoundDelayed
        // for the grandpa.
        mySplashSound = soundManager().soundPool().loadSound("village/village_splash.ogg")
        addAction(IntroAction())
        addAction(WalkAction())
        // With start flag 1 the actor starts already in the water, 40 units past node 18 and facing
        // out. The walk to the water is then skipped below.
        if (hasFlag(1)) {
            val swimmingStart = walkGraph().getNode(18).position
            actor.worldX = swimmingStart.data()[0]
            actor.worldZ = swimmingStart.data()[1]+40
            setDirection(2)
        }
        // Without flag 1 each branch pauses, sets the mode and moves 40 units past node 18 along
        // z; with flag 1 only the final step is queued. A hurried grandpa first runs out of the
        // house with HomeRunOut; a calm grandpa moves to offset (50, 40) and then tests the water.
        if (myMood.isInHurry) {
            if (!myIsDuck) {
                if (!hasFlag(1)) {
                    addAction(PauseAction())
                    addAction(HomeRunOut())
                    addAction(SetModeAction("run"))
                    val move = MoveAction(18, MoveAction.MoveState.MOVE_OFFSET)
                    move.setOffset(Vec2(0f, 40f))
                    addAction(move)
                }
                addAction(SetModeAction("walk"))
            } else {
                if (!hasFlag(1)) {
                    addAction(PauseAction())
                    addAction(SetTrack(0))
                    addAction(DuckSetModeRun())
                    val move = MoveAction(18, MoveAction.MoveState.MOVE_OFFSET)
                    move.setOffset(Vec2(0f, 40f))
                    addAction(move)
                }
                addAction(DuckSetModeWalk())
            }
        } else {
            if (myIsDuck) {
                if (!hasFlag(1)) {
                    addAction(PauseAction())
                    addAction(SetTrack(0))
                    addAction(DuckSetModeWalk())
                    val move = MoveAction(18, MoveAction.MoveState.MOVE_OFFSET)
                    move.setOffset(Vec2(0f, 40f))
                    addAction(move)
                }
                addAction(DuckSetModeWalk())
            } else {
                if (!hasFlag(1)) {
                    addAction(PauseAction())
                    addAction(SetTrack(0))
                    // MoodAction is skipped while the scene is paused.
                    if (myMood.isPlayful && !isPaused()) {
                        addAction(MoodAction())
                    }
                    addAction(SetModeAction("walk"))
                    val move = MoveAction(18, MoveAction.MoveState.MOVE_OFFSET)
                    move.setOffset(Vec2(50f, 40f))
                    addAction(move)
                }
                addAction(TryWater())
            }
        }
        // The rain subscription comes after super.setup(), so rain is only handled once setup has
        // queued its actions.
        super.setup()
        eventBus().subscribe("rain", this)
    }

    override fun idleLimit(): Int {
        // The duck gets an idle limit of 0; the grandpa keeps the base value.
        return if (myIsDuck) 0 else super.idleLimit()
    }

    override fun animationFor(angle: Float, entering: Boolean): String {
        // A mode animation set by a duck mode action overrides the angle-based choice.
        return myModeAnimation ?: super.animationFor(angle, entering)
    }

    override fun speedFor(track: Int, animation: String): Float {
        // The swim loops take mySpeedFactor, so their playback is scaled by the inverse of
        // timeScale(); other animations use the base speed.
        return when (animation) {
            "swimming/swim", "duck/swimming", "duck/swimming_idle", "duck/swimming_idle2" -> mySpeedFactor
            else -> super.speedFor(track, animation)
        }
    }

    companion object {
        /**
         * Action types that onRainEvent treats as part of the swim; a running action outside this
         * list and other than WaitAction gets no swim-back steps.
         */
        private val actionClasses: Array<KClass<*>> = arrayOf(
             //Grandpa
             Jump::class,
             Surface::class,
             Swim::class,
             Dive::class,
             TryWater::class,
             ComeAshore::class,
             HomeRunOut::class,
             //Duck
             DuckSetModeRun::class,
             DuckSetModeWalk::class,
             DuckComeAshore::class,
             DuckSwim::class,
             DuckFlip::class,
             DuckSlide::class,
             DuckSitBack::class,
             DuckQuack::class
        )
    }

    /**
     * Loops the idle float animation for the duration given to TimedAction.
     */
    inner class IdleSwim(timeToLive: Int): TimedAction(timeToLive) {
        private val name = "idleSwim"
        override fun describe(): String {
            return name
        }

        override fun start() {
            this@GrandpaSwimming.playAnimation(0, "swimming/idle", true)
        }

    }

    inner class ComeAshore: SpineAction() {
        private val name = "comeAshore"
        override fun describe(): String {
            return name
        }

        override fun start() {
            // stop the horizontal movement
            val motion = velocity
            val stop = Vec2(0f)
            motion.data()[0] = stop.data()[0]
            motion.data()[2] = stop.data()[1]
            this@GrandpaSwimming.playAnimation(0, "swimming/get_out_of_water", false)
            this@GrandpaSwimming.playAnimation(0, "swimming/shake_after_water", false, true)
        }

        /**
         * While climbing out the grandpa slides toward lower x at 33 × 1.5624999 per unit of
         * delta; the action ends once track 0 reports complete.
         */
        override fun update(delta: Float) {
            if (spine.state.getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                actor.worldX -= delta*33f*1.5624999f
            }
            val track = tracks()[0]
            if (track?.isComplete() == true) {
                finish()
            }
        }
    }

    inner class DuckComeAshore: SpineAction() {
        private val name = "duckComeAshore"

        override fun describe(): String {
            return name
        }

        override fun start() {
            // stop the horizontal movement
            val motion = velocity
            val stop = Vec2(0f)
            motion.data()[0] = stop.data()[0]
            motion.data()[2] = stop.data()[1]
            this@GrandpaSwimming.playAnimation(0, "duck/get_out_of_water", false)
        }

        override fun update(delta: Float) {
            // The duck moves at 33 per unit of delta, without the grandpa's extra factor.
            if (spine.state.getCurrent(0)?.animationName == "duck/get_out_of_water") {
                actor.worldX -= delta*33f
            }
            val track = tracks()[0]
            if (track?.isComplete() == true) {
                finish()
            }
        }
    }

    inner class TryWater: SpineAction() {
        private val name = "try_water"
        override fun describe(): String {
            return name
        }

        override fun start() {
            // Picks one of two water-testing animations with equal odds.
            if (randomPicker().nextBoolean()) {
                this@GrandpaSwimming.playAnimation(0, "swimming/testing_water", false)
            } else {
                this@GrandpaSwimming.playAnimation(0, "swimming/testing_water2", false)
            }
        }

        override fun update(delta: Float) {
            // The wake is kept at zero alpha on every update while testing the water, as in Dive
            // and Surface.
            splashLoopSpine().setAlpha(0.0f)
            val track = tracks()[0]
            if (track == null || track.isComplete()) {
                finish()
            }
        }
    }

    inner class Dive: SpineAction() {
        private val name = "dive"
        override fun describe(): String = name

        override fun start() {
            // The splash sits at the actor's x, at height 10 and one unit lower z; its track is
            // cleared and animation2 is queued with a 0.6 s delay.
            this@GrandpaSwimming.playAnimation(0, "swimming/dive", false)
            mySplashActor.worldX = actor.worldX
            mySplashActor.worldY = 10f
            mySplashActor.worldZ = actor.worldZ-1f
            splashSpine().state.clearTrack(0)
            splashSpine().state.addAnimation(0, "animation2", false, 0.6f)
        }

        override fun update(delta: Float) {
            splashLoopSpine().setAlpha(0.0f)
            val track = tracks()[0]
            if (track == null || track.isComplete()) {
                finish()
            }
        }
    }

    inner class Surface(private val myDirection: Int): SpineAction() {
        private val name = "surface"
        override fun describe(): String = name

        override fun start() {
            // myDirection 1 turns the grandpa to direction 2, any other value to direction 1;
            // running animations are stopped before float, and the splash plays animation2 at
            // once, unlike the delayed one in Dive.
            setDirection(if (myDirection == 1) 2 else 1)
            this@GrandpaSwimming.stopAnimations()
            this@GrandpaSwimming.playAnimation(0, "swimming/float", false)
            mySplashActor.worldX = actor.worldX
            mySplashActor.worldY = 10f
            mySplashActor.worldZ = actor.worldZ-1f
            splashSpine().state.setAnimation(0, "animation2", false)
        }

        override fun update(delta: Float) {
            splashLoopSpine().setAlpha(0.0f)
            val track = tracks()[0]
            if (track == null || track.isComplete()) {
                finish()
            }
        }
    }

    inner class Jump: SpineAction() {
        private val name = "jump"
        override fun describe(): String = name
        /**
         * Called from the engine timer for the duck only; shows the splash and plays the sound
         * together.
         */
        private fun playJumpSplash() {
            this@GrandpaSwimming.playSound(mySplashSound)
            mySplashActor.visible = true
            splashSpine().state.clearTrack(0)
            splashSpine().state.setAnimation(0, "animation", false)
        }

        override fun start() {
            val type = if (myIsDuck) "duck" else "swimming"
            val animation = currentAnimations()[0]
            val width: Float
            val frames: Int
            val delay: Long
            // A run before the jump selects jump_after_run with splash offset 250, 35 frames and
            // 850 ms sound delay; otherwise jump_water with 280, 60 frames and 1800 ms.
            if (animation.contains("run")) {
                this@GrandpaSwimming.playAnimation(0, "$type/jump_after_run", false)
                width = 250f
                frames = 35
                delay = 850
            } else {
                this@GrandpaSwimming.playAnimation(0, "$type/jump_water", false)
                width = 280f
                frames = 60
                delay = 1800
            }
            // The duck's splash is placed width ahead in x and fires after frames / 30 seconds: 35
            // frames give 1166 ms, 60 give 2000 ms. checkNotNull throws if Engine.timer() is null.
            // The grandpa's sound uses delay, and his splash appears when the jump ends.
            if (myIsDuck) {
                mySplashActor.worldX = actor.worldX+width
                mySplashActor.worldY = 10f
                mySplashActor.worldZ = actor.worldZ-1
                val time = frames/30.0f
                checkNotNull(Engine.timer()).runLater({ playJumpSplash() }, (time*1000).toLong())
            } else {
                this@GrandpaSwimming.playSoundDelayed(delay, mySplashSound)
            }
        }

        override fun update(delta: Float) {
            // The duck glides forward at runSpeed * swimSpeed while jumping; the grandpa's
            // moveOffset target is zero.
            if (myIsDuck) {
                moveOffset(Vec2(runSpeed * swimSpeed, 0f), 2f, delta)
            } else {
                moveOffset(Vec2(0f), 2f, delta)
            }
            val track = tracks()[0]
            if (track == null || track.isComplete()) {
                // When the grandpa's jump ends he is moved 164.06248 further in x, and the splash
                // is shown there at the same z.
                if (!myIsDuck) {
                    actor.worldX += 164.06248f
                    mySplashActor.worldX = actor.worldX
                    mySplashActor.worldY = 10f
                    mySplashActor.worldZ = actor.worldZ
                    mySplashActor.visible = true
                    splashSpine().setAnimation(0, "animation", false, false)
                }
                finish()
            }
        }
    }

    inner class Swim(private val myDistance: Int): SpineAction() {
        private val name = "swim"
        override fun describe(): String = name

        override fun start() {
            val entry = walkGraph().getNode(18).position
            // Swim distances are scaled by 1.5624999, while DuckSwim distances are used as given.
            // myTargetOffset keeps the direction to the target in its sign.
            myTargetX = entry.data()[0]+myDistance*1.5624999f
            // Worked example: Swim(140) with node 18 at x 1000 targets about 1218.75; an actor at
            // 1500 gives offset -281.25, so it swims toward lower x.
            myTargetOffset = myTargetX-actor.worldX
            this@GrandpaSwimming.playAnimation(0, "swimming/swim_start", true)
            this@GrandpaSwimming.playAnimation(0, "swimming/swim", true, true)
            // The wake loops at half alpha and stays visible while swimming.
            splashLoopSpine().setAnimation(0, "animation", true, false)
            splashLoopSpine().setAlpha(0.5f)
            mySplashLoopActor.visible = true
        }

        override fun update(delta: Float) {
            // Moves at 50 × 1.5624999 × swimSpeed per unit of delta toward the target; the wake
            // trails 35 × 1.5624999 behind, on the side away from the target.
            actor.worldX += sign(myTargetOffset)*delta*50f*1.5624999f*swimSpeed
            mySplashLoopActor.worldX = actor.worldX - sign(myTargetOffset)*35f*1.5624999f
            mySplashLoopActor.worldZ = actor.worldZ
            // The target counts as reached once x passes it in the travel direction, so an
            // overshoot within one update still ends the action; the wake is hidden on either
            // side.
            if (myTargetOffset > 0 && actor.worldX >= myTargetX) {
                finish()
                mySplashLoopActor.visible = false
            } else if (myTargetOffset < 0 && actor.worldX <= myTargetX) {
                finish()
                splashLoopSpine().setAlpha(0.0f)
            }
        }
    }

    inner class DuckSwim(private val myDistance: Int): SpineAction() {
        private val name = "duckSwim"
        override fun describe(): String = name

        override fun start() {
            val entry = walkGraph().getNode(18).position
            myTargetX = entry.data()[0]+myDistance
            myTargetOffset = myTargetX-actor.worldX
            this@GrandpaSwimming.playAnimation(0, "duck/swimming", true)
        }

        override fun update(delta: Float) {
            // The velocity target is 2.5 × swimSpeed toward the target, passed to moveOffset with
            // factor 2; the end check matches Swim.
            moveOffset(Vec2(swimSpeed*2.5f*sign(myTargetOffset), 0f), 2f, delta)
            if (myTargetOffset > 0 && actor.worldX >= myTargetX) {
                finish()
            } else if (myTargetOffset < 0 && actor.worldX <= myTargetX) {
                finish()
            }
        }
    }

    inner class DuckSitBack(private val myDistance: Int): SpineAction() {
        private val name = "duckSitBack"
        override fun describe(): String = name

        override fun start() {
            val entry = walkGraph().getNode(18).position
            myTargetX = entry.data()[0]+myDistance
            myTargetOffset = myTargetX-actor.worldX
            this@GrandpaSwimming.playAnimation(0, "duck/swimming_idle2", true)
        }

        override fun update(delta: Float) {
            // With a zero velocity target and factor 0.3, the action ends on passing myDistance
            // from node 18 or when x velocity drops under 0.1, whichever comes first.
            moveOffset(Vec2(0f), 0.3f, delta)
            if (myTargetOffset > 0 && actor.worldX >= myTargetX || myTargetOffset < 0 && actor.worldX <= myTargetX
                || abs(velocity.data()[0]) < 0.1f) {
                replaceAction(DoneAction())
            }
        }
    }

    inner class DuckSlide(private val myDistance: Int): SpineAction() {
        private val name = "duckSlide"
        override fun describe(): String = name

        override fun start() {
            val entry = walkGraph().getNode(18).position
            myTargetX = entry.data()[0]+myDistance
            myTargetOffset = myTargetX-actor.worldX
            this@GrandpaSwimming.playAnimation(0, "duck/swimming_idle", true)
        }

        override fun update(delta: Float) {
            // Same end rule as DuckSitBack, with the swimming_idle animation.
            moveOffset(Vec2(0f), 0.3f, delta)
            if (myTargetOffset > 0 && actor.worldX >= myTargetX || myTargetOffset < 0 && actor.worldX <= myTargetX
                    || abs(velocity.data()[0]) < 0.1f) {
                replaceAction(DoneAction())
            }
        }
    }

    inner class DuckFlip(private val myDirection: Int): SpineAction() {
        private val name = "duckFlip"
        override fun describe(): String {
            return name
        }

        override fun start() {
            // Same mapping as Surface: myDirection 1 means direction 2, else direction 1. If the
            // duck already faces it, the action is swapped for DoneAction and nothing plays.
            val direction = if (myDirection == 1) 2 else 1
            if (getDirection() != direction) {
                setDirection(direction)
                val entry = this@GrandpaSwimming.playAnimation(0, "duck/rotation", false)
                // The turn runs in steps: rotation completes, plays again from a stopped state
                // with no mix, and on that completion finish() is posted to the stage ticker
                // instead of being called inside the completion callback.
                entry?.runOnComplete { onFlipStart() }
            } else {
                replaceAction(DoneAction())
            }
        }

        private fun onFlipStart() {
            this@GrandpaSwimming.stopAnimations()
            val entry = this@GrandpaSwimming.playAnimation(0, "duck/rotation", false, false, true)
            entry?.mixDuration = 0f
            entry?.runOnComplete { onFlipRotated() }
        }

        private fun onFlipRotated() {
            stage.ticker.post { onFlipDone() }
        }

        private fun onFlipDone() {
            finish()
        }

        override fun update(delta: Float) {
            // moveOffset with a zero target and factor 0.2 runs on each update while the turn
            // plays.
            moveOffset(Vec2(0f), 0.2f, delta)
        }
    }

    inner class DuckQuack: SpineAction() {
        private val name = "duckQuack"
        override fun describe(): String {
            return name
        }

        override fun start() {
            this@GrandpaSwimming.playAnimation(0, "duck/krya_krya", false)
        }

        override fun update(delta: Float) {
            // Track 0 is advanced with the speed scale forced to 0.2 for this update, then the
            // previous scale is restored so other actions are unaffected.
            val sc = getSpeedScale()
            setSpeedScale(0.2f)
            super.updateWithTrack(0, delta)
            setSpeedScale(sc)
        }
    }

    inner class HomeRunOut: SpineAction() {
        private val name = "homeRunOut"
        override fun describe(): String = name

        override fun start() {
            // Places the grandpa at node 2's x with fixed y 0 and z 457, facing direction 2, and
            // plays the run-out with the house door's matching animation, followed by a looping
            // idle.
            setDirection(2)
            this@GrandpaSwimming.stopAnimations()
            val start = walkGraph().getNode(2).position
            actor.worldX = start.data()[0]
            actor.worldY = 0.0f
            actor.worldZ = 457.0f
            actor.visible = true
            this@GrandpaSwimming.playAnimation(0, "home_out/home_out_run", false)
            this@GrandpaSwimming.getHouse().getDoor().play("open_home_out_run", timeScale())
            this@GrandpaSwimming.getHouse().getDoor().addAnimation("idle", timeScale(), true)
        }

        override fun update(delta: Float) {
            val track = tracks()[0]
            if (track == null) {
                finish()
            } else {
                // After one second of track time z drops to 455.
                if (track.trackTime > 1f) {
                    actor.worldZ = 455f
                }
                // end minus trackTime equals the remaining time, so this finishes 0.6 s early:
                // with 2.0 s of 2.5 s played, 0.5 remains and the action ends.
                val end = track.trackTime+track.trackRemainingTime
                if (track.isComplete() || track.trackTime > end-0.6f) {
                    finish()
                }
            }
        }
    }

    inner class DuckSetModeWalk: SpineAction() {
        private val name = "duckSetModeWalk"
        override fun describe(): String = name

        override fun start() {
            actor.visible = true
            // finish() is called within start, so the mode switch is immediate; myModeAnimation
            // duck/walk then drives animationFor and animationScale.
            setWalkMode()
            myModeAnimation = "duck/walk"
            finish()
        }

    }

    inner class DuckSetModeRun: SpineAction() {
        private val name = "duckSetModeRun"
        override fun describe(): String = name

        override fun start() {
            actor.visible = true
            // Same as DuckSetModeWalk but with run mode; the name duck/run makes animationScale
            // use runScale().
            setRunMode()
            myModeAnimation = "duck/run"
            finish()
        }
    }
}
