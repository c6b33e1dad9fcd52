package app.grandpa

import character.ActorHelper
import core.audio.Sound
import core.audio.SoundPool
import events.EventBus
import geom.Vec2
import math.Vec3
import npc.action.BaseAction
import npc.action.MoveAction
import npc.action.RouteToNodeAction
import npc.action.SpineAction
import rs.lib.mp.spine.SpineTrackEntry
import scene.Actor
import script.TrackActions
import stage.Trace
import util.Random
import world.WalkGraph
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.reflect.KClass

typealias Controller = VillageActorController

/** The actor a script plays: grandpa for a scene; a scene's own member of that name comes first. */
val ActorHelper.actor get() = view

// Members of a scene under names that some scenes give their own private members, which come first there.
val GrandpaScene.random get() = sceneRandom
@get:JvmName("spineOf") val GrandpaScene.spine get() = view.spineObject
fun GrandpaScene.getSpine() = spine
fun GrandpaScene.getSpineObject() = spine
@get:JvmName("spineObjectOf") val GrandpaScene.spineObject get() = spine
val GrandpaScene.scale get() = getScale()
val GrandpaScene.position get() = getPosition()

/** The village world, as the snowman scene reads it from the controller. */
val VillageActorController.village get() = actor.landscapeView.getLandscape().getWorld()

/** The landscape context the actor is shown in. */
val Actor.context get() = landscapeView.getLandscapeContext()

/** Sets the scene's speed factor from grandpa's mood. */
fun GrandpaScene.updateSpeed() = setSpeed(controller.mood.getSpeed())

/**
 * One of grandpa's scenes: an action queue on grandpa's actor that comes out of the house, does its
 * part and goes back in. A scene overrides its hooks under any of their names: the base calls the
 * first name of each chain and each default calls the next.
 */
open class GrandpaScene(
    private val definitionId: String,
    val controller: VillageActorController,
    actor: Actor,
    flags: Int = 0
) : ActorHelper(actor), EventBus.EventListener {
    private var startFlags = flags
    private var ageOffset = 0f
    private val props = LinkedHashMap<String, Actor>()
    private val attached = LinkedHashMap<String, Vec2>()
    private val trackNames = Array(8) { "" }
    private var walkAnimation = ""
    private var lastPosition = Vec2(0f)
    private var motion = 0f
    private var pauseTime = -1f

    fun getDefinitionId() = definitionId

    // The start flags given to the scene: a bit set, 1 places grandpa at his spot at once.
    fun hasFlag(flag: Int) = startFlags and flag != 0
    fun hasStartFlag(flag: Int) = hasFlag(flag)
    fun setStartFlag(flag: Int) { startFlags = startFlags or flag }
    fun setStep(flag: Int) = setStartFlag(flag)

    // The scene's age in seconds.
    @get:JvmName("heading_") var idleTime: Float
        get() = getElapsedSeconds() - ageOffset
        set(v) { ageOffset = getElapsedSeconds() - v }
    @get:JvmName("elapsedTime_") val elapsedTime get() = idleTime
    fun idleTime() = idleTime
    fun elapsed() = idleTime
    fun getSceneAge() = idleTime
    fun getElapsedTime() = idleTime

    // The scene's speed factor: grandpa's walks and animations speed up by it.
    fun getSpeed() = speedFactor
    fun setSpeed(v: Float) {
        speedFactor = v
        if (isRunning) actor.spineObject.state.timeScale = v
    }
    fun setMoveSpeed(v: Float) = setSpeed(v)
    val baseSpeed get() = getSpeed()
    val speedBase get() = getSpeed()
    val animationSpeedScale get() = getSpeed()
    val swimSpeed get() = getSpeed()
    fun speed() = getSpeed()
    fun getTimeScale() = getSpeed()
    fun timeScale() = getSpeed()
    fun getAnimationSpeedFactor() = getSpeed()

    /** Units a frame (1/30 s) of a plain walk; running goes [runScale] times as fast. */
    fun walkSpeed() = WALK_SPEED
    fun walkFactor() = walkSpeed()
    /** The walk's speed along x, signed by the way grandpa faces. */
    val walkSpeed get() = facing() * walkSpeed()
    var runSpeed = 1f
    fun runScale() = 2.5f * runSpeed
    /** The walk's acceleration: the walks here start at full speed, so nothing reads it. */
    fun setAcceleration(v: Float) {}

    // Random draws of the scene.
    val sceneRandom = Random(kotlin.random.Random.nextInt())
    fun random() = sceneRandom
    fun getRandom() = sceneRandom
    fun rng() = sceneRandom
    fun randomPicker() = sceneRandom

    // Grandpa, his skeleton and his world.
    val actorObject get() = actor
    val displayActor get() = actor
    val figure get() = actor
    val grandpa get() = actor
    val worldActor get() = actor
    val pos get() = actor
    val spineDisplay get() = spine
    val skeleton get() = spine.skeleton
    fun spine() = spine
    @get:JvmName("landscape_") val landscape get() = actor.landscapeView
    val village get() = landscape
    fun getLandscape() = landscape
    fun getLandscapeView() = landscape
    fun getStage() = landscape
    @get:JvmName("stage_") val stage get() = landscape.getStage()
    fun stage() = stage
    fun gameWorld() = landscape.getLandscape().getWorld()
    fun getHouse() = gameWorld().house
    fun soundManager() = this
    fun soundPool() = SoundPool()
    @get:JvmName("eventBus_") val eventBus get() = gameWorld().eventBus
    fun eventBus() = eventBus
    fun getEventBus() = eventBus
    fun getSceneController() = gameWorld()
    @get:JvmName("sceneController_") val sceneController get() = gameWorld()
    val local get() = landscape.getContainer()
    val displayContainer get() = local
    val sceneLayer get() = local
    val container get() = local
    fun measure(a: Actor) = gameWorld().getNodeX(a)
    /** Ground under the scene's spot, shown while the scene runs. */
    fun createGround() = Actor("ground").also { it.landscapeView = landscape }
    val sceneChildren = ArrayList<scene.Container>()
    /** The scene's children it put in the village; the village's own (the chickens) stay after the scene. */
    private val shownChildren = ArrayList<scene.Container>()
    /** The scene's colour tint of grandpa. */
    val colorTransform = math.ColorTransform(1f, 1f, 1f, 1f)
    /** Whom the scene's events are about: grandpa. */
    val actorIndex get() = actor
    /** The road a scene rides along (its moves keep to it), and the node it passes (nothing here reads that). */
    private var startPicker: landscape.LandscapeView.RoadPath? = null
    fun setStartPicker(p: landscape.LandscapeView.RoadPath) { startPicker = p }
    fun setVariant(node: Int) {}
    /** The nodes where the pig may be (nothing here reads them), and grandpa's offset from a node as he walks. */
    fun setPigSource(ids: List<Int>) {}
    val walkOffset = Vec2(0f)
    /** 1 while the bucket is empty. */
    var bucketState = 0
    /** Grandpa's display offset (x, y, z) from his world position. */
    val displayTransform = Vec3(0f)
    val displayChildren get() = sceneChildren

    // The walk graph.
    override fun walkGraph(): WalkGraph = startPicker?.walkGraph ?: gameWorld().walkGraph
    fun getPathMap() = walkGraph()
    fun pathFinder() = walkGraph()
    val navigation get() = walkGraph()
    fun nodes() = walkGraph()
    fun route() = walkGraph()
    @get:JvmName("path_") val path get() = walkGraph()
    fun getPath() = walkGraph()
    fun getNodeMap() = walkGraph()
    fun getNetwork() = walkGraph()
    fun navigation() = walkGraph()
    val walkArea get() = walkGraph()
    private var currentPointId = 2
    fun getCurrentPointId() = currentPointId
    fun setCurrentPointId(id: Int) { currentPointId = id }

    /** Sets out from the node nearest grandpa. */
    fun buildRoute() { currentPointId = walkGraph().nearest(getPosition()).id }

    /** Root-motion speed of a cartwheel, units a frame. */
    fun getWheelSpeed() = walkSpeed() * speedFactor

    /** Counts grandpa at node [id] of the walk graph; he stays where a scene placed him. */
    fun jumpToNode(id: Int) { currentPointId = id }

    /** Puts grandpa at node [id]. */
    fun placeAtNode(id: Int) {
        actor.worldPositionXZ = walkGraph().node(id).position()
        currentPointId = id
    }

    // Position, facing and motion. Velocity is in units a frame (1/30 s) and moves grandpa every frame.
    fun getPosition() = actor.worldPositionXZ
    fun currentPosition() = getPosition()
    fun getWorldPosition() = getPosition()
    fun setDirection(d: Int) { actor.direction = d }
    fun getDirection() = actor.direction
    fun applyDirection() {}
    val side get() = actor.direction
    /** 1 facing right, -1 facing left. */
    fun facing() = if (actor.direction == 2) 1f else -1f
    fun getScale() = actor.scale
    @get:JvmName("velocity_") val velocity = Vec3(0f)
    fun getVelocity() = velocity
    val pose = Pose()
    /** The walk state, for the host's walk blending: nothing here reads it. */
    fun setWalkState(state: Int) {}
    var posture = 0
    fun setState(state: Int) { posture = state }
    fun refreshPose() = actor.setPosture(posture)
    fun updateAppearance() = refreshPose()

    inner class Pose {
        fun getScale() = velocity.values
        /** Units grandpa moved in the last frame, a frame being 1/30 s. */
        fun progress() = motion
    }

    /** Moves grandpa for [dt] s at [v] (x, z) units a frame, each part held within [limit]; nothing lingers once the calls stop. */
    fun moveTowards(v: Vec2, limit: Float, dt: Float) {
        actor.worldX += v.x.coerceIn(-limit, limit) * dt * 30f
        actor.worldZ += v.y.coerceIn(-limit, limit) * dt * 30f
    }
    fun moveBy(v: Vec2, limit: Float, dt: Float) = moveTowards(v, limit, dt)

    /** Eases the velocity towards [v] (x, z) at [rate] a second. */
    fun moveOffset(v: Vec2, rate: Float, dt: Float) {
        val k = (rate * dt).coerceAtMost(1f)
        velocity.values[0] += (v.x - velocity.values[0]) * k
        velocity.values[2] += (v.y - velocity.values[2]) * k
    }

    /** The root-motion speed of the animation on track 0 at its time. */
    fun maxSpeed(): Float {
        val e = spine.state.getCurrent(0) ?: return 0f
        return getAnimationSpeed(e.animationName, e.trackTime)
    }
    fun moveDistance() = maxSpeed()

    /** Walking and running go at the root-motion speed of the animation playing. */
    override fun moveSpeed() = abs(maxSpeed()) * 30f

    // Modes: walk or run.
    val currentAnim get() = moveMode
    fun getGait() = moveMode
    fun setWalkMode() { moveMode = "walk" }
    fun setRunMode() { moveMode = "run" }

    // Flags for the host's view and camera; the setters of those that nothing here reads keep nothing.
    @set:JvmName("interactive_") var interactive = true
    fun setInteractive(v: Boolean) { interactive = v }
    var followCamera = true
    var isExact = false
    var autoStart = false
    var isScaleLinked = true
    var scalePixelToCharacterFactor = 1f
    fun setMovable(v: Boolean) {}
    fun setRestartable(v: Boolean) {}
    fun setSportsMode(v: Boolean) {}
    fun setShadowScale(v: Float) {}
    private var interaction: interaction.Interaction? = null
    fun getInteraction() = interaction
    fun setInteraction(i: interaction.Interaction?) { interaction = i }
    fun getInteractionTarget() = gameWorld().getPartnerActor()
    fun isLoggingEnabled() = config.Settings.isDebug
    val isDebug get() = config.Settings.isDebug
    fun setPauseTime(seconds: Float) { pauseTime = seconds }

    // What blocks the extra walk out: one already queued or taken.
    private var walked = false
    fun isWalkBlocked() = walked || actions.any { it is WalkAction } || currentAction is WalkAction
    val isWalkingBlocked get() = isWalkBlocked()
    fun hasPendingWalk() = isWalkBlocked()
    fun isBusy() = isWalkBlocked()
    /** Nothing in the village pauses a running scene: it is paused only while it does not run. */
    fun isPaused() = !isRunning

    // The lifecycle. Start: the plain pose, the attach hook, the start sequence, then the props' loading.
    override fun doStart() {
        super.doStart()
        stopAnimations()
        velocity.values.fill(0f)
        actor.spineObject.state.timeScale = speedFactor
        actor.spineObject.state.entryTimeScale = { track, name -> getTimeScale(track, name) }
        actor.spineObject.state.mixFor = { cur, next -> getTransitionTime(cur, next) }
        lastPosition = getPosition()
        sceneChildren.filter { it.parent == null }.forEach { local.addChild(it); shownChildren.add(it) }
        onAttach()
        setup()
        onEnter()
    }

    override fun onQueueEmpty() = queueActions()

    override fun doTick(dt: Long) {
        super.doTick(dt)
        if (isRunning) onTick(dt)
    }

    override fun doFinish() {
        cleanUp()
        super.doFinish()
    }

    override fun doCancel() {
        Trace.print("${javaClass.simpleName} cancelled")
        cleanUp()
    }

    private fun cleanUp() {
        clearActions()
        velocity.values.fill(0f)
        onDispose()
        eventBus.unsubscribe(this)
        for (name in attached.keys.toList()) detachActor(name)
        props.values.forEach { it.dispose() }
        shownChildren.forEach { local.removeChild(it) }
    }

    /** Queues the way out to [node], or places grandpa there at once with start flag 1. */
    protected fun queueIntro(node: Int, mood: emotion.Mood) {
        addAction(IntroAction())
        addAction(SetupAction())
        if (hasFlag(1)) return placeAtNode(node)
        addAction(PauseAction())
        addAction(TrackActions.SetTrack(0))
        if (mood.isCheerful() && !isWalkBlocked()) addAction(WalkAction())
        addAction(RouteToNodeAction(node))
    }

    /** Queues the way home: back to the door, in, and the end. */
    protected fun queueWayHome() {
        addAction(RouteToNodeAction(2))
        addAction(PauseAction())
        addAction(TrackActions.ClearTracks())
        addAction(npc.action.EndAction())
    }

    /** Stops the scene where it is. */
    fun stopAction() = finish()
    fun skipToEnd() = finish()
    fun runActions() {}

    /** Before the start sequence. */
    open fun onAttach() {}

    // The start sequence, under each of its names.
    open fun setup() = activate()
    open fun activate() = onStart()
    open fun onStart() = startAction()
    open fun startAction() = buildSequence()
    open fun buildSequence() = buildScene()
    open fun buildScene() = buildActions()
    open fun buildActions() = initialize()
    open fun initialize() = onActivate()
    open fun onActivate() {}

    // The choice when the queue runs dry.
    open fun queueActions() = chooseAction()
    open fun chooseAction() = buildPlan()
    open fun buildPlan() = chooseNextAction()
    open fun chooseNextAction() = createActions()
    open fun createActions() = addActions()
    open fun addActions() = chooseActions()
    open fun chooseActions() = onUpdate()
    open fun onUpdate() {}

    // Each frame, dt in milliseconds.
    open fun onTick(dt: Long) = onUpdate(dt)
    open fun onUpdate(dt: Long) = updatePosition(dt)
    open fun updatePosition(ms: Long) = updateFading(ms)
    open fun updateFading(dt: Long) = move(dt / 1000f)

    // The props' loading, after the start sequence.
    open fun onEnter() = onLoad()
    open fun onLoad() = createActors()
    open fun createActors() = initActors()
    open fun initActors() = onInit()
    open fun onInit() {}

    // The end, on finish or cancel.
    open fun onDispose() = dispose()
    open fun dispose() = registerListener()
    open fun registerListener() = init()
    open fun init() = onExit()
    open fun onExit() {}

    /**
     * Moves grandpa by his velocity and the root motion of what he plays, and carries his props.
     * A move action alone moves him while it runs, and the walk moves him only in one.
     */
    private fun move(dt: Float) {
        val frames = dt * 30f
        // A walk's clip still playing after its move has ended carries grandpa no further.
        if (currentAction !is MoveAction && currentAction !is RouteToNodeAction) {
            if (spine.state.getCurrent(0)?.animationName != walkAnimation) actor.worldX += facing() * abs(maxSpeed()) * frames
            actor.worldZ += getDepthSpeed() * frames
            actor.worldX += velocity.values[0] * frames
            actor.worldZ += velocity.values[2] * frames
        }
        val p = getPosition()
        motion = if (frames > 0) (p - lastPosition).length() / frames else 0f
        lastPosition = p
        for ((name, offset) in attached) {
            val prop = props[name] ?: local.getChildByName(name) as? Actor ?: continue
            prop.isVisible = actor.isVisible
            prop.worldX = actor.worldX + offset.x * facing()
            prop.worldY = actor.worldY - offset.y
            prop.worldZ = actor.worldZ + 1f
            prop.direction = actor.direction
        }
    }

    // Events: a scene listens in either form.
    override fun onEvent(e: Any?) {
        if (e is EventBus.Event) onEvent(e)
    }

    open fun onEvent(e: EventBus.Event) {}

    // Actions: replacing the running one, and the hooks around each.
    /** Ends the running action and runs [action] in its place. */
    fun replaceAction(action: BaseAction) {
        if (action is SpineAction) return replaceAction(action)
        runNow(action)
    }

    open fun replaceAction(action: SpineAction) = runNow(action)

    private fun runNow(action: BaseAction) {
        actions.addFirst(action)
        currentAction?.finish()
    }

    fun finishWith(action: BaseAction) = replaceAction(action)
    /** Drops the queue and ends the running action, so what is queued next follows at once. */
    fun dropActions() {
        clearActions()
        currentAction?.finish()
    }
    fun currentAction(): KClass<*>? = currentAction?.let { it::class }
    fun currentActionType() = currentAction()
    fun getCurrentAction() = currentAction
    fun add(action: BaseAction) = addAction(action)
    fun removeActions(test: (SpineAction) -> Boolean) = removeActionsIf { it is SpineAction && test(it) }

    override fun actionStarted(a: BaseAction) {
        if (a is SpineAction) setupAttachments(a)
        // A reset inside the house first brings grandpa out of the door, as the forgetful starts need.
        if (a is npc.action.ResetAction && !actor.isVisible && isAtDoor()) actions.addFirst(PauseAction())
    }

    override fun actionFinished(a: BaseAction) {
        if (a is SpineAction) onActionEnd(a)
    }

    open fun setupAttachments(v: SpineAction) {}
    open fun onActionEnd(v: SpineAction) {}

    // Animations on grandpa's tracks.
    fun trackEntries(): Array<SpineTrackEntry?> = Array(trackNames.size) { spine.state.getCurrent(it) }
    @get:JvmName("trackEntries_") val trackEntries get() = trackEntries()
    override val spineTracks get() = spine.state
    fun getTrackEntries() = trackEntries()
    fun tracks() = trackEntries()
    fun getTracks() = trackEntries()

    /** The name each track last played; a scene may blank one so the next plays as if from nothing. */
    fun currentAnimations() = trackNames
    val currentAnimArg get() = trackNames
    fun animNames() = trackNames
    fun getTrackAnimNames() = trackNames

    /**
     * Plays [name] on [track], or queues it when [queue] holds, played backwards when [reverse]
     * holds; the transition animations that the scene names for the change play first.
     */
    override fun playAnimation(track: Int, name: String, loop: Boolean) = playAnimation(track, name, loop, false)
    override fun queueAnimation(track: Int, name: String, loop: Boolean) = playAnimation(track, name, loop, true)

    fun playAnimation(track: Int, name: String, loop: Boolean, queue: Boolean, reverse: Boolean = false, mix: Float = -1f): SpineTrackEntry {
        val before = if (queue) null else transitionAnimations(trackNames[track], name)
        before?.forEachIndexed { i, t -> spine.setAnimation(track, t, false, i > 0) }
        val e = spine.setAnimation(track, name, loop, queue || before != null)
        e.reverse = reverse
        if (mix >= 0f) e.mixDuration = mix
        trackNames[track] = name
        if (track == 0 && !canPlayBaseAnim(name)) spine.state.clearTrack(1)
        return e
    }
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean = false, reverse: Boolean = false): SpineTrackEntry? = playAnimation(track, name, loop, queue, reverse)
    fun start(track: Int, name: String, loop: Boolean) = playAnimation(track, name, loop)
    fun stopAnimations() {
        spine.state.clearTracks()
        trackNames.fill("")
    }
    fun resetColorTransform() = spine.setColorTransform(color.ColorTransforms.create(1f))

    /** Back to the plain pose: no tracks, no motion, and [onReset]. */
    fun resetActor() {
        stopAnimations()
        velocity.values.fill(0f)
        onReset()
    }

    /** Shows grandpa unless he is at the house door, where he is inside. */
    open fun onReset() {
        actor.isVisible = !isAtDoor()
    }

    /** Whether grandpa stands at the house door, node 2. */
    private fun isAtDoor() = (getPosition() - walkGraph().node(2).position()).length() <= DOOR_RADIUS

    /** Plays [door]'s animation on the house door, then its idle. */
    private fun playDoor(door: String) {
        getHouse().getDoor().setAnimation(door, getTimeScale())
        getHouse().getDoor().queueAnimation("idle", getTimeScale(), true)
    }
    fun resetPose() = resetActor()
    fun prepareScene() = resetActor()
    fun prepareExit() = setDirection(1)

    // The look: where grandpa's head turns, played on track 1.
    private var lookMode: TrackActions.Mode? = null
    private var lookTarget: Actor? = null

    fun setLookMode(mode: TrackActions.Mode) = setTarget(mode, null)
    fun setTarget(mode: TrackActions.Mode, target: Actor? = null) {
        lookMode = mode
        lookTarget = target
        val head = anim.HeadAnimations.names()[1]
        if (canPlayBaseAnim(trackNames[0])) playAnimation(1, head, true)?.timeScale = headScale(head)
    }

    // Hooks of the animations, each under its names.
    /** The transition to play from [walkAnim] before walking off, null for none. */
    open fun resolveWalkAnim(walkAnim: String, flag: Boolean): String? = mapWalkAnim(walkAnim, flag)
    open fun mapWalkAnim(walkAnim: String, fw: Boolean): String? = walkAnimationFor(walkAnim, fw)
    open fun walkAnimationFor(anim: String, isBack: Boolean): String? = getAnimationToWalk(anim, isBack)
    open fun getAnimationToWalk(walkAnim: String, forward: Boolean): String? = getWalkAnimation(walkAnim, forward).ifEmpty { null }
    open fun getWalkAnimation(walkAnim: String, forward: Boolean): String = ""

    /** The walk animation for a heading [angle] degrees off the horizontal, [away] into the depth. */
    open fun animationFor(angle: Float, entering: Boolean): String = getWalkAnimation(angle, entering)
    open fun getWalkAnimation(angle: Float, away: Boolean): String = when {
        moveMode == "run" -> "run"
        angle < 20f -> "walk"
        away -> "walk/diagonal_walk_45"
        else -> "walk/diagonal_walk_from_45"
    }

    override fun walkAnimationFor(d: Vec2): String {
        val angle = Math.toDegrees(atan2(abs(d.y), abs(d.x)).toDouble()).toFloat()
        return animationFor(angle, d.y < 0f)
    }

    override fun startWalk(name: String) {
        val current = spine.state.getCurrent(0)?.animationName ?: ""
        if (current == name) return
        val inside = !actor.isVisible && isAtDoor()
        val turn = if (inside) comeOut() else current.takeIf { it.isNotEmpty() && it != walkAnimation }?.let { resolveWalkAnim(it, true) }
        walkAnimation = name
        if (turn != null) playAnimation(0, turn, false)
        playAnimation(0, name, true, turn != null)
    }

    /** A walk that sets out from inside the house: the door opens and grandpa comes out; his animation out, null for none. */
    private fun comeOut(): String? {
        val (anim, door) = exitAction(true)
        actor.isVisible = true
        playDoor(door)
        return anim.ifEmpty { null }
    }

    /** Mix time from one animation to the next, in seconds. */
    open fun getTransitionTime(cur: String, next: String): Float = getTransitionDuration(cur, next)
    open fun getTransitionDuration(cur: String, next: String): Float = transitionTime(cur, next)
    open fun transitionTime(cur: String, next: String): Float = getMixTime(cur, next)
    open fun getMixTime(cur: String, next: String): Float = DEFAULT_MIX

    /** Animations to play between [cur] and [next], null for none. */
    open fun transitionAnimations(cur: String, next: String): Array<String>? = null

    /** Time scale of [animation] on [track], on top of the scene's speed factor. */
    open fun getTimeScale(track: Int, animation: String): Float = getSpeedFor(track, animation)
    open fun getSpeedFor(track: Int, name: String): Float = animSpeed(track, name)
    open fun animSpeed(trackIndex: Int, animation: String): Float = speedFor(trackIndex, animation)
    open fun speedFor(i: Int, name: String): Float = getScaleForAnimation(i, name)
    open fun getScaleForAnimation(trackIndex: Int, animName: String): Float = getScaleFor(trackIndex, animName)
    open fun getScaleFor(trackIndex: Int, name: String): Float = getSpeedScale(trackIndex, name)
    open fun getSpeedScale(i: Int, name: String): Float = getAnimationTime(i, name)
    open fun getAnimationTime(i: Int, name: String): Float = 1f
    /** The time scale of grandpa's whole skeleton. */
    fun getSpeedScale() = spine.state.timeScale
    fun setSpeedScale(v: Float) { spine.state.timeScale = v }

    /** Root-motion speed of [name] at [time] s, units a frame: the walk moves at the walk speed, others stand. */
    open fun getAnimationSpeed(name: String, time: Float): Float = getLayerOffset(name, time)
    open fun getLayerOffset(name: String, t: Float): Float = animTimeOffset(name, t)
    open fun animTimeOffset(anim: String, trackTime: Float): Float = getNamedFloat(anim, trackTime)
    open fun getNamedFloat(name: String, value: Float): Float = animationScale(name, value)
    open fun animationScale(name: String, delta: Float): Float =
        if (name != walkAnimation) 0f else walkSpeed() * speedFactor * (if (moveMode == "run") runScale() else 1f)
    /** Speed into the depth of what grandpa plays, units a frame. */
    open fun getDepthSpeed() = 0f

    /** Time scale of head animation [headAnim]. */
    open fun headScale(headAnim: String) = 1f

    /** Whether the look may play over [baseAnim]. */
    open fun canPlayBaseAnim(baseAnim: String): Boolean = !isAnimBlocked(baseAnim)
    open fun isAnimBlocked(baseAnim: String) = false

    // The house door: (grandpa's animation, the door's) going in and coming out.
    open fun enterAction(i: Int): Pair<String, String> = getEnterTransition(i)
    open fun getEnterTransition(startIndex: Int) = Pair("home_in", "open_home_in")
    open fun exitAction(animated: Boolean): Pair<String, String> = getExitTransition(animated)
    open fun getExitTransition(reallyExecuted: Boolean) = Pair("home_out", "open_home_out")
    open fun getStartIndex() = 0
    /** Seconds grandpa idles at the door before going in. */
    open fun idleLimit() = 1

    // Props: extra actors by name, attached to grandpa at an offset while attached.
    fun createActor(name: String, animation: String, scale: Float): Actor {
        val a = Actor(name)
        a.landscapeView = landscape
        a.scale = scale
        a.isVisible = false
        a.spineObject.setAnimation(0, animation, true)
        props[name]?.dispose()
        props[name] = a
        local.addChild(a)
        return a
    }

    /** As [createActor]; [onReady] runs on the next frame, once the prop has loaded. */
    fun createSpineActor(name: String, animation: String, scale: Float, onReady: (Actor) -> Unit): Actor {
        val a = createActor(name, animation, scale)
        stage.ticker.post { if (!a.isDisposed) onReady(a) }
        return a
    }
    fun loadSpine(name: String, animation: String, scale: Float, onReady: (Actor) -> Unit) = createSpineActor(name, animation, scale, onReady)
    /** Makes sure both props are there: the village's own, or new ones. */
    fun loadPair(first: String, second: String) {
        for (n in listOf(first, second)) if (n !in props && local.getChildByName(n) == null) createActor(n, "animation", 1f)
    }

    /** Attaches prop [name] to grandpa at [offset]; the rest place it on a bone, which has no data here. */
    fun attachActor(track: Int, bone: Int, name: String, skin: String?, a: Float, b: Float, offset: Vec2, offset2: Vec2 = Vec2(0f), c: Float = 0f, rotation: Float = 0f) {
        attached[name] = offset.copy()
        Trace.print("${actor.name}: holds $name")
    }
    fun addSpine(track: Int, bone: Int, name: String, skin: String?, a: Float, b: Float, offset: Vec2, offset2: Vec2 = Vec2(0f), c: Float = 0f, rotation: Float = 0f) =
        attachActor(track, bone, name, skin, a, b, offset, offset2, c, rotation)
    fun attachProp(track: Int, bone: Int, name: String, skin: String?, a: Float, b: Float, offset: Vec2, offset2: Vec2 = Vec2(0f), c: Float = 0f, rotation: Float = 0f) =
        attachActor(track, bone, name, skin, a, b, offset, offset2, c, rotation)
    fun addTrack(track: Int, bone: Int, name: String, skin: String?, a: Float, b: Float, offset: Vec2, offset2: Vec2 = Vec2(0f), c: Float = 0f, rotation: Float = 0f) =
        attachActor(track, bone, name, skin, a, b, offset, offset2, c, rotation)
    fun attachActorToBoneByName(track: Int, bone: Int, name: String, skin: String?, a: Float, b: Float, offset: Vec2) =
        attachActor(track, bone, name, skin, a, b, offset)

    /** Attaches [name] and [pairName] and plays [animation] on both. */
    fun startAnimation(animation: String, name: String, a: Float, b: Float, c: Float, d: Float, x: Float, y: Float, e: Float, f: Float, flip: Boolean, pairName: String) {
        for (n in listOf(name, pairName)) {
            attachActor(0, 0, n, null, a, b, Vec2(x, y))
            playPropAnimation(n, animation, 1f)
        }
    }

    fun detachActor(name: String) {
        if (attached.remove(name) == null) return
        (props[name] ?: local.getChildByName(name))?.isVisible = false
        Trace.print("${actor.name}: puts down $name")
    }
    fun removeSpine(name: String) = detachActor(name)
    fun clearTrack(name: String) = detachActor(name)
    fun removeProp(name: String) = detachActor(name)

    fun playPropAnimation(name: String, animation: String, timeScale: Float) {
        val prop = props[name] ?: local.getChildByName(name) as? Actor ?: createActor(name, animation, 1f)
        prop.spineObject.setAnimation(0, animation, true).timeScale = timeScale
    }

    /** Adds a skeleton to the village, where it stays after the scene. */
    fun addSpine(spineObject: rs.lib.mp.spine.SpineObject?) {
        val prop = props.entries.firstOrNull { it.value.spineObject === spineObject } ?: return
        props.remove(prop.key)
    }

    // Sounds.
    fun createSound(name: String) = Sound(name)
    fun loadSound(path: String) = createSound(path)
    fun playSound(sound: Sound) = sound.play()
    fun playSound(name: String) = playSound(createSound(name))
    fun playSoundDelayed(delay: Long, sound: Sound) = stage.ticker.runLater({ if (isRunning) playSound(sound) }, delay)

    // Follow-ups of the running step.
    fun runAction(action: BaseAction) = replaceAction(action)
    fun finishAction(result: action.ActionResult) = currentAction?.finish()
    /** Ends the running step once [test] holds. */
    fun updateUntil(dt: Float, test: () -> Boolean) {
        if (test()) currentAction?.finish()
    }
    /** Applies the step's progress to the scene: nothing follows it here but the tracks' own time. */
    fun applyProgress(dt: Float) {}
    fun advanceScene(dt: Float) {}

    /** A step of the base's own, ended at once. */
    abstract class Step : BaseAction() {
        protected val scene get() = owner as GrandpaScene

        override fun start() {
            run()
            finish()
        }

        abstract fun run()
    }

    /** Gets grandpa ready at the house, in the pose and look the scene set at its start: shown when he is away from the door, or when no door step brings him out. */
    class IntroAction : Step() {
        override fun run() {
            val s = scene
            s.onReset()
            s.lookMode?.let { s.setTarget(it, s.lookTarget) }
            if (s.actions.none { it is npc.action.PauseAction }) s.actor.isVisible = true
        }
    }

    /** Dresses grandpa for the season the controller chose. */
    open class SetupAction : Step() {
        override fun run() {
            scene.spine.skeleton.skin = scene.controller.season
        }
    }

    class PrepareAction : SetupAction()

    /** Dresses grandpa in an outfit of his mood. */
    open class OutfitAction(private val skin: String) : Step() {
        override fun run() {
            scene.spine.skeleton.skin = skin
        }
    }

    class NakedAction : OutfitAction("naked")
    class HeadbandAction : OutfitAction("headband")
    class WinterHatAction : OutfitAction("winter_hat")

    /** The extra walk out of a cheerful grandpa: a stroll by one of the nodes near the house. */
    class WalkAction : MoveAction(listOf(3, 9, 20, 33).random()) {
        override fun start() {
            (owner as GrandpaScene).walked = true
            super.start()
        }

        /** Only from the house door once he is out: none from inside, nor from where a scene placed him. */
        override fun tryMoveToNode(dstIndex: Int): Boolean {
            val s = owner as GrandpaScene
            return s.actor.isVisible && s.isAtDoor() &&
                super.tryMoveToNode(dstIndex)
        }
    }

    /**
     * The house door: grandpa comes out when he is inside, and goes in when he stands at the door,
     * after idling there; elsewhere it ends at once.
     */
    class PauseAction : npc.action.PauseAction() {
        private var wait = 0f
        private var going: Boolean? = null

        override fun start() {
            val s = scene
            when {
                // The scene's own next step takes him out itself, as the hurried swimmer runs out.
                !s.actor.isVisible && s.actions.firstOrNull()?.javaClass?.enclosingClass == s.javaClass -> finish()
                !s.actor.isVisible -> open(true)
                s.isAtDoor() -> {
                    s.playAnimation(0, "idle", true)
                    wait = if (s.pauseTime >= 0f) s.pauseTime else s.idleLimit().toFloat()
                }
                else -> finish()
            }
        }

        private fun open(out: Boolean) {
            val s = scene
            going = out
            val (anim, door) = if (out) s.exitAction(true) else s.enterAction(s.getStartIndex())
            s.actor.isVisible = true
            s.placeAtNode(2)
            s.setDirection(if (out) 2 else 1)
            s.playDoor(door)
            if (anim.isEmpty()) return done()
            s.playAnimation(0, anim, false)
        }

        private fun done() {
            if (going == false) scene.actor.isVisible = false
            finish()
        }

        override fun update(dt: Float) {
            val s = scene
            if (going == null) {
                wait -= dt
                if (wait <= 0f) open(false)
                return
            }
            val e = s.spine.state.getCurrent(0)
            if (e == null || e.isComplete) done()
        }

        private val scene get() = owner as GrandpaScene
    }

    /** A playful moment on the way: a joy jump. */
    class MoodAction : npc.action.PlayAnimationAction("joy/joy_jump")

    /** Rain: grandpa looks at the sky and hurries. */
    class RainAction : npc.action.PlayAnimationAction("mini_scene/look_in_the_sky") {
        override fun enter() {
            owner.moveMode = "run"
            super.enter()
        }
    }

    /** Home from the rain: back to walking. */
    class AfterRainAction : Step() {
        override fun run() {
            owner.moveMode = "walk"
        }
    }

    /** Sets the walk state: 0 plain, 1 at the spot, 2 carrying. */
    class SetAnimation(private val state: Int) : Step() {
        override val key get() = "walk state $state"
        override fun run() = scene.setWalkState(state)
    }

    class ResetTrack(track: Int) : TrackActions.SetTrack(track)

    companion object {
        /** Units a frame of a plain walk. */
        const val WALK_SPEED = 80f / 30f
        const val DEFAULT_MIX = 0.2f
        /** How near node 2 grandpa counts as at the house door. */
        const val DOOR_RADIUS = 12f

        fun SetTrack(track: Int) = TrackActions.SetTrack(track)
        fun TrackSwitch(direction: Int) = TrackActions.SetTrackMode(direction)
        fun ClearTracks() = TrackActions.ClearTracks()
        /** A bare step that ends at once; a function, so the scenes' own SpineAction stays the engine's. */
        fun SpineAction() = npc.action.FinishAction()
    }
}
