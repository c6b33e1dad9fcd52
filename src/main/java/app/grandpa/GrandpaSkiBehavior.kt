/*
 * Drives a skiing character that loops through three ski animations chosen at random and slides
 * only during each animation's push frames. Activation queues the spine and intro actions, picks a
 * side and routes the actor toward the matching path end. It then subscribes to two bus events.
 * Each finished series of cycles picks the next animation while the scene is running, and
 * trackIndex sets the horizontal velocity. roadWarned is set by "beware_road" and cleared by a
 * "disappear" from the view named "tractor"; while it is set, walk speed is halved and depth
 * motion changes.
 */
package app.grandpa

import npc.action.EndAction
import npc.action.MoveAction
import npc.action.RouteToNodeAction
import scene.Actor
import events.EventBus
import geom.Vec2
import kotlin.math.sign
import emotion.Mood

class GrandpaSkiBehavior : GrandpaScene, EventBus.EventListener {
  constructor(controller: VillageActorController, actor: Actor, mood: Mood, flags: Int = 0) : super("grandpa_ski", controller, actor, flags) {
    runSpeed = 0.5f
    setVariant(landscape.variantPicker.pick(listOf(24, 5, 1, 21, 22)))
    isScaleLinked = false
  }

  /**
   * Index into animNames of the animation now cycling; updateSpeed maps 0, 1 and 2 to multipliers
   * 12, 8 and 5.
   */
  private var trackIndex = 0
  private var roadWarned = false
  private var scenario: String? = null
  /**
   * Computed once at construction, so later changes to scale do not reach it.
   */
  private val invScale = 1f / scale
  private val animNames = arrayOf<String>("ski/push2", "ski/walk2", "ski/walk")

  private fun playNextAnimation() {
    // nextInt(2) gives 0 or 1, and playCycles plays once for either value: with 0 the loop range
    // 0..<-1 is empty, and with 1 it is 0..<0.
    if (this.scenario == "run_through") {
      this.trackIndex = 0
      playCycles(0, random.nextInt(2))
      return
    }
    this.trackIndex = random.nextInt(this.animNames.size)
    // Gives 2, 3 or 4 repeats.
    val repeats = random.nextInt(2, 5)
    playCycles(this.trackIndex, repeats)
  }

  private fun playCycles(trackIndex: Int, repeats: Int) {
    val animName = this.animNames[trackIndex]
    this.trackIndex = trackIndex

    // Queues repeats minus one plays, then a final play. For 3 repeats, i=0 passes false, i=1
    // passes true, and the last call is the third play. Only the last entry gets the completion
    // callback, so the next choice waits for the whole series.
    for (i in 0..< (repeats - 1)) {
      playAnimation(0, animName, false, i > 0)
    }
    val spineEntry = playAnimation(0, animName, false, true)
    spineEntry?.runOnComplete {
      onCycleComplete()
    }
  }

  private fun onCycleComplete() {
    // Stops the animation chain once the scene is no longer running.
    if (this.isRunning) {
      this.playNextAnimation()
    }
  }

  private fun walkAcross(xOffset: Float) {
    val target = Vec2(xOffset, 0f)
    val viewportWidth = stage.viewport.bounds.width

    // Example: with a viewport width of 800, an offset of 800 goes right and 0 goes left.
    val toRight = xOffset > viewportWidth * 0.5f

    // Each of the five passes snaps worldZ to the path point closest to the updated position.
    // screenX is set from the same fixed target every time.
    for (i in 0..< 5) {
      val actorPos = Vec2(view.worldX, view.worldZ)
      val pathPoint = path.closestPoint(actorPos)

      view.worldZ = pathPoint.toFloatArray()[1]
      val localPos = container.globalToLocal(target).toFloatArray()
      view.screenX = localPos[0]
    }

    if (toRight) {
      view.worldX += 45f
      this.setDirection(1)
      addAction(RouteToNodeSkiAction(path.rightEnd, Vec2(-50, 0)))
    } else {
      view.worldX -= 45f
      this.setDirection(2)
      addAction(RouteToNodeSkiAction(path.leftEnd, Vec2(50, 0)))
    }

    // updateSpeed follows runActions so that velocity uses the current track and the sign of
    // walkSpeed.
    runActions()
    updateSpeed()
  }

  private fun updateSpeed() {
    // Example: a negative walkSpeed with trackIndex 1 gives -0.4 * 8 = -3.2 on x. z is always
    // zeroed.
    val baseSpeed = sign(walkSpeed) * 0.8f * 0.5f
    val speedMultiplier: Float

    velocity.values[2] = 0f

    speedMultiplier = when (trackIndex) {
      0 -> 12f
      1 -> 8f
      2 -> 5f
      else -> 0f
    }

    val targetSpeed = baseSpeed * speedMultiplier
    velocity.values[0] = targetSpeed
  }

  override fun onStart() {
    super.onStart()
    playNextAnimation()
    updateSpeed()
  }

  override fun onUpdate() {
    // Heads for the right edge when worldX is positive and for x = 0 otherwise, then ends the
    // scene.
    setVariant(landscape.variantPicker.pick(landscape.variantIds))
    if (view.worldX > 0f) {
      walkAcross(stage.viewport.bounds.width)
    } else {
      walkAcross(0f)
    }
    addAction(EndAction())
  }

  override fun onActivate() {
    addAction(GrandpaScene.SpineAction())
    if (this.scenario == "run_through") {
      addAction(GrandpaScene.SetupAction())
      walkAcross(0f)
      addAction(EndAction())
    } else {
      addAction(GrandpaScene.IntroAction())
      // nextInt(2) yields only 0 or 1, so exactly one branch runs.
      val sideIndex = random.nextInt(2)
      if (sideIndex == 0) {
        walkAcross(0f)
      } else if (sideIndex == 1) {
        walkAcross(stage.viewport.bounds.width)
      }
    }
    // Actions are queued before super.onActivate, and subscriptions come last; onExit removes
    // them.
    super.onActivate()
    eventBus.subscribe("beware_road", this)
    eventBus.subscribe("disappear", this)
  }

  override fun onExit() {
    super.onExit()
    eventBus.unsubscribe(this)
  }

  override fun getScaleForAnimation(trackIndex: Int, animName: String): Float {
    if (animName in this.animNames) {
      return this.invScale
    }
    return super.getScaleForAnimation(trackIndex, animName)
  }

  override fun getAnimationSpeed(animName: String, time: Float): Float {
    // Throws when track 0 has no entry. The speed comes from the spine track time, not the time
    // argument.
    val track0 = spine.state.getCurrent(0) ?: throw IllegalStateException("Required value was null.")
    val spineTime = track0.trackTime
    // frame windows of the animations, converted to seconds at 30 fps
    val framesPerSecond = 30f
    var speed = 0f

    when (animName) {
      this.animNames[0] -> {
        // Frames 4–13 are about 0.133–0.433 s. At a track time of 0.2 the speed is 12 * invScale;
        // outside both windows it stays 0.
        val firstPush = (4f / framesPerSecond)..(13f / framesPerSecond)
        val secondPush = (48f / framesPerSecond)..(60f / framesPerSecond)
        if (firstPush.contains(spineTime) || secondPush.contains(spineTime)) {
          speed = 12f * this.invScale
        }
      }
      this.animNames[1] -> {
        val firstPush = (4f / framesPerSecond)..(14f / framesPerSecond)
        val secondPush = (33f / framesPerSecond)..(44f / framesPerSecond)
        if (firstPush.contains(spineTime) || secondPush.contains(spineTime)) {
          speed = 8f * this.invScale
        }
      }
      this.animNames[2] -> {
        val firstPush = (10f / framesPerSecond)..(21f / framesPerSecond)
        val secondPush = (32f / framesPerSecond)..(46f / framesPerSecond)
        if (firstPush.contains(spineTime) || secondPush.contains(spineTime)) {
          // After a road warning the walk push moves at half speed, 2.5 * invScale.
          if (this.roadWarned) {
            speed = 5f
            speed *= this.invScale * 0.5f
          } else {
            speed = 5f
            speed *= this.invScale
          }
        }
      }
      else -> {
        return super.getAnimationSpeed(animName, spineTime)
      }
    }
    return speed
  }

  override fun getDepthSpeed(): Float {
    // With no current track there is no depth motion.
    val track = spine.state.getCurrent(0) ?: return 0f
    val animName = track.animationName
    val spineTime = track.trackTime

    val walkAnimation = this.animNames[2]

    if (animName == walkAnimation) {
      val pathPoint = path.closestPoint(position)
      val currentPosition = position.toFloatArray()
      if (this.roadWarned) {
        // Pulls dz toward 20: a dz of 30 gives -1 and a dz of 10 gives +1.
        val dz = currentPosition[1] - pathPoint.toFloatArray()[1]
        return -((dz - 20f) * 0.1f)
      } else {
        val dz2 = currentPosition[1] - pathPoint.toFloatArray()[1]
        val adjustedDz = dz2 * 0.1f
        // Steps depth by -invScale in frames 10–21 and by +invScale in frames 32–43. A -0.1 * dz
        // term always pulls back toward the path.
        val depthLevel1 = (10f / 30f)..(21f / 30f)
        val backUp = (32f / 30f)..(43f / 30f)
        return if (depthLevel1.contains(spineTime)) {
          -this.invScale - adjustedDz
        } else if (backUp.contains(spineTime)) {
          this.invScale - adjustedDz
        } else {
          -adjustedDz
        }
      }
    } else {
      return super.getDepthSpeed()
    }
  }

  override fun onEvent(event: EventBus.Event) {
    if (isDebug) {
      println("===" + view.name + ".onEvent(" + event.type + ")")
    }
    val name = event.type

    if (name == "beware_road") {
      this.roadWarned = true
      // Removes the listener from track 0's entry before queuing four walk cycles.
      val track = trackEntries[0]
      if (track != null) {
        track.removeListener()
      }
      playCycles(2, 4)
    } else if (name == "disappear") {
      // Throws if a "disappear" event carries no source.
      val source = event.source ?: throw IllegalStateException("Required value was null.")
      if (source.view.name == "tractor") {
        this.roadWarned = false
      }
    }
  }

  fun setScenario(name: String?) {
    this.scenario = name
  }

  /**
   * Route action whose move legs are MoveSkiAction instances; its description is fixed at
   * construction.
   */
  class RouteToNodeSkiAction(dstIndex: Int, offset: Vec2) : RouteToNodeAction(dstIndex, offset, true) {
    private val myDescription = "routeToNodeSki($dstIndex, $offset)"

    override fun describe(): String {
      return this.myDescription
    }

    override fun createMove(dstIndex: Int, type: MoveAction.MoveState): MoveAction {
      return MoveSkiAction(dstIndex, type)
    }
  }

  class MoveSkiAction(dstIndex: Int, type: MoveAction.MoveState) : MoveAction(dstIndex, type) {
    override fun describe(): String {
      return "moveSki(dst=${dstIndex}, ${moveType})"
    }

    /**
     * Ignores dstIndex, shows the view and sets the location to its current world position. It
     * always returns true.
     */
    override fun tryMoveToNode(dstIndex: Int): Boolean {
      script.view.setVisible(true)
      script.setLocation(Vec2(script.view.worldX, script.view.worldZ))
      return true
    }
  }

  companion object
}
