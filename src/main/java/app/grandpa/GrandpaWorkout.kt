/*
 * Builds the queued action script for a grandpa workout scene and adjusts how its clips move and
 * play. buildScene picks a route node and offset, adds outfit actions, and either places the actor
 * directly or walks him there. It then queues one routine chosen by workoutType, or the autumn
 * variant, before the closing actions. WheelAction, MoonwalkRight and MoonwalkLeft run when the
 * script reaches them. MoonwalkLeft relies on position and trackMoonwalk being set by an earlier
 * MoonwalkRight. The overrides map clip names from the animations table to walk poses, per-clip
 * floats, base-animation rules and speed scales.
 */
package app.grandpa

import npc.action.EndAction
import npc.action.PauseAction
import npc.action.PlayAnimationAction
import npc.action.RouteToNodeAction
import npc.action.SpineAction
import core.Game
import core.Side
import emotion.Mood
import geom.Vec2
import rs.lib.mp.spine.SpineTrackEntry
import script.TrackActions
import scene.Actor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * workoutType 0 queues the press routine, 1 the fitness routine and 2 the lotos routine. Any other
 * value queues no exercises but still runs the closing actions.
 */
class GrandpaWorkout(controller: VillageActorController, actor: Actor, private val workoutType: Int, private val mood: Mood, flags: Int = 0) : GrandpaScene(
	"grandpa_workout",
	controller,
	actor,
	flags
) {
	/**
	 * Assigned in the start of either moonwalk action and read in their update, so update before
	 * any moonwalk start would throw.
	 */
	private lateinit var trackMoonwalk: SpineTrackEntry
	/**
	 * Only the value "autumn" is tested. It takes effect only if setSeason is called before
	 * buildScene.
	 */
	private var season: String? = null
	/**
	 * Captured by MoonwalkRight.start and reused unchanged by MoonwalkLeft, which sets no start
	 * point of its own.
	 */
	private var position = Vec2()
	/**
	 * Computed once at construction. For example, a speed factor of 2 gives 0.5.
	 */
	private var inverseSpeed: Float = 1f / getAnimationSpeedFactor()

	/**
	 * Clips are referenced by index throughout the class, so reordering this array changes what
	 * every routine and override plays.
	 */
	private val animations = arrayOf(
		"fitness/wheel/wheel_idle",
		"fitness/wheel/wheel_start",
		"fitness/wheel/wheel_finish",
		"fitness/lotos_face_finish",
		"mini_scene/sweat",
		"fitness/headstand",
		"fitness/workout_1",
		"fitness/workout_2",
		"fitness/workout_3",
		"fitness/workout_4",
		"fitness/press_finish",
		"fitness/workout_plank_finish",
		"fitness/slopes",
		"fitness/sit_up1",
		"fitness/moon_walk",
		"fitness/press_start",
		"fitness/workout_plank_start",
		"fitness/breath_after_workout",
		"fitness/lotos_position_start",
		"fitness/lotos_position_idle",
		"fitness/lotos_position_finish",
		"fitness/lotos_face_start",
		"fitness/lotos_face_idle",
		"fitness/lotos_face_idle_levetation"
	)


	override fun resolveWalkAnim(walkAnim: String, flag: Boolean): String? {
		// Every workout clip in the table resolves to the fixed "rotation/0" pose instead of the
		// base walk animation.
		return if (animations.contains(walkAnim)) "rotation/0" else super.resolveWalkAnim(walkAnim, flag)
	}

	fun setSeason(s: String?) {
		season = s
	}


	override fun getNamedFloat(name: String, value: Float): Float {
		when (name) {
			animations[0] -> {
				// Wheel idle moves at twice the wheel speed, and wheel start at half of it.
				return getWheelSpeed() * 2
			}

			animations[1] -> {
				// Example: a wheel speed of 10 gives 20 for the idle clip and 5 for the start
				// clip.
				return getWheelSpeed() * 0.5f
			}

			animations[2] -> {
				// Wheel finish moves at twice the wheel speed only before 0.6 s, otherwise 0.
				return if (value < 0.6f) getWheelSpeed() * 2 else 0f
			}
		}
		return super.getNamedFloat(name, value)
	}

	override fun onEnter() {}

	override fun canPlayBaseAnim(baseAnim: String): Boolean {
		// Blocks every lotos pose clip: the three position clips, the face start, idle and finish,
		// and the levitation idle.
		val disallowed = listOf(animations[3], animations[18], animations[19], animations[20], animations[21], animations[22], animations[23])
		if (baseAnim in disallowed) return false
		return super.canPlayBaseAnim(baseAnim)
	}

	override fun buildScene() {
		val randomizeParam = 0.3f
		var offset = Vec2(0f)
		// Only a lotos workout can pick the balcony route, on a 50% roll. The random call is
		// skipped for other types.
		val useBalcony = workoutType == 2 && getRandom().nextInt(2) == 0
		var route: Int

		// The offset is a fraction of the way from node 0 towards node 2
		if (season == "autumn") {
			// Zeroing element 0 keeps only the second component of the offset, at a fixed quarter
			// of the distance.
			offset = getNodeMap().getNode(0).getPosition().sub(getNodeMap().getNode(2).getPosition()).mul(.25f)
			offset.getData()[0] = 0f
			route = 0
		} else {
			if (useBalcony) {
				route = 8
			} else if (getRandom().nextInt(2) == 0) {
				route = 9
			} else {
				route = 0
				// The fraction lies in [0.2, 0.5). For example, nextFloat 0.5 gives 0.35 of the
				// node 2 to node 0 vector.
				offset = getNodeMap().getNode(0).getPosition().sub(getNodeMap().getNode(2).getPosition()).mul(.2f + getRandom().nextFloat() * randomizeParam)
			}
		}

		add(GrandpaScene.IntroAction())
		if (season == "autumn") {
			getSpine().getSkeleton().setSkin("naked_flowers")
		} else {
			when (mood.getOutfit()) {
				Mood.Outfit.NAKED -> {
					add(GrandpaScene.NakedAction())
				}

				Mood.Outfit.HEADBAND -> {
					add(GrandpaScene.HeadbandAction())
				}

				Mood.Outfit.WINTER_HAT -> {
					add(GrandpaScene.WinterHatAction())
				}
			}
		}

		// With start flag 1 the actor is placed at the route node minus the offset at once.
		// Otherwise he pauses, resets to track 0, may walk, and then routes there.
		if (hasStartFlag(1)) {
			val p = getNodeMap().getNode(route).getPosition().sub(offset)
			worldActor.setWorldX(p.getData()[0])
			worldActor.setWorldZ(p.getData()[1])
		} else {
			add(PauseAction())
			add(TrackActions.SetTrack(0))
			if (mood.isWalkAllowed()) {
				if (!isWalkBlocked()) {
					add(GrandpaScene.WalkAction())
				}
			}
			// A copy is passed, so later changes to offset here cannot affect the queued route.
			add(RouteToNodeAction(route, offset.copy()))
		}

		if (season == "autumn") {
			addAutumnAnimations()
			super.buildScene()
			// The autumn branch returns early, so it skips the route back to node 2, the track
			// clearing and the EndAction.
			return
		}


		when (workoutType) {
			0 -> {
				addPressRoutine()
			}

			1 -> {
				addFitnessRoutine()
			}

			2 -> {
				addLotosRoutine()
			}
		}

		// Every non-autumn routine ends by walking back to node 2, pausing, clearing tracks and
		// ending the scene.
		add(RouteToNodeAction(2))
		add(PauseAction())
		add(TrackActions.ClearTracks())
		add(EndAction())
		super.buildScene()
	}


	private fun addAutumnAnimations() {
		// A count of 0 plays only the wheel start and finish, because 1..0 is empty.
		add(WheelAction(0))
		add(PlayAnimationAction(this.animations[12]))
	}

	private fun addFitnessRoutine() {
		// Uses its own time-seeded generator instead of getRandom() for repeat counts and sweat
		// rolls.
		val timeRandom: Random = Random(Game.currentTimeMillis())
		// Each of the seven exercises appears exactly once, in shuffled order.
		val iterator: Iterator<Int> = (0..6).shuffled().iterator()
		var i = 0

		while (iterator.hasNext()) {
			val index = i++
			when (iterator.next()) {
				0 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(animations[15]))
					// Upper bounds are exclusive, so this gives 3 to 6 press loops. The plank
					// below gets 2 to 5.
					val repeats = timeRandom.nextInt(3, 7)
					for (j in 0..<repeats) {
						add(PlayAnimationAction("fitness/press_anmation", true))
					}
					add(PlayAnimationAction(animations[10], true))
				}

				1 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(this.animations[16]))
					val repeats = timeRandom.nextInt(2, 6)
					for (j in 0..<repeats) {
						add(PlayAnimationAction("fitness/workout_plank_idle", true))
					}
					add(PlayAnimationAction(this.animations[11], true))
				}

				2 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(this.animations[12]))
				}

				3 -> {
					// Yields 1 or 2, and the same count is used on track 2 and then on track 1.
					val wheelCount = timeRandom.nextInt(1, 3)
					add(TrackActions.PlayTrack(2))
					add(WheelAction(wheelCount))
					add(TrackActions.PlayTrack(1))
					add(WheelAction(wheelCount))
				}

				4 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(this.animations[13]))
				}

				5 -> {
					add(TrackActions.PlayTrack(1))
					add(MoonwalkRight())
					add(MoonwalkLeft())
				}

				6 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(this.animations[5]))
				}
			}

			// Never after the first exercise. After later ones the sweat clip is added with 60%
			// probability (nextFloat above 0.4).
			if ((index >= 1) && (timeRandom.nextFloat() > 0.4f)) {
				add(PlayAnimationAction(this.animations[4]))
			}
		}
		add(PlayAnimationAction(animations[17], true))
	}

	private fun addPressRoutine() {
		var i = 0
		// The four workout clips each play once in shuffled order. Sweat rolls here use
		// getRandom().
		val iterator = (0..3).shuffled().iterator()

		while (iterator.hasNext()) {
			val index = i++
			when (iterator.next()) {
				0 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(this.animations[6]))
				}

				1 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(this.animations[7]))
				}

				2 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(this.animations[8]))
				}

				3 -> {
					add(TrackActions.PlayTrack(Side.random()))
					add(PlayAnimationAction(this.animations[9]))
				}
			}

			if ((index >= 1) && (getRandom().nextFloat() > 0.4f)) {
				add(PlayAnimationAction(this.animations[4]))
			}
		}
		add(PlayAnimationAction(animations[17], true))
	}

	private fun addLotosRoutine() {
		val timeRandom = Random(Game.currentTimeMillis())
		val numbers = (0..1).shuffled()
		// take(2) keeps both shuffled entries, so both lotos variants always play, in random
		// order.
		for (k in numbers.take(2)) {
			when (k) {
				0 -> {
					add(PlayAnimationAction(this.animations[18]))
					// Gives 4 or 5 idle loops.
					val idleLoops = timeRandom.nextInt(4, 6)
					for (i in 0..<idleLoops) {
						add(PlayAnimationAction(this.animations[19], true))
					}
					add(PlayAnimationAction(this.animations[20], true))
				}

				1 -> {
					add(PlayAnimationAction(this.animations[21]))
					val idleLoops = timeRandom.nextInt(4, 6)
					for (i in 0..<idleLoops) {
						add(PlayAnimationAction(this.animations[22], true))
					}
					// Values 0 to 7 of 10 give an 80% chance of the levitation idle. Otherwise one
					// more face idle loop plays.
					if (timeRandom.nextInt(10) < 8) {
						add(PlayAnimationAction(this.animations[23], true))
					} else {
						add(PlayAnimationAction(this.animations[22], true))
					}
					add(PlayAnimationAction(this.animations[3], true))
				}
			}
		}
	}

	/**
	 * Queues the wheel start clip, |count| idle clips and the finish clip on track 0. update only
	 * advances that track.
	 */
	inner class WheelAction(private val count: Int) : SpineAction() {
		private val name: String

		init {
			name = "wheel($count)"
		}

		override fun getName(): String {
			return name
		}

		override fun update(dt: Float) {
			advanceTrack(0, dt)
		}

		override fun start() {
			val velocity = this@GrandpaWorkout.getVelocity()
			val zero = Vec2(0f)
			// Clears velocity components 0 and 2, so any earlier walk motion does not carry into
			// the wheel.
			velocity.getData()[0] = zero.getData()[0]
			velocity.getData()[2] = zero.getData()[1]
			this@GrandpaWorkout.playAnimation(0, animations[1], false)

			// abs makes a negative count loop the same number of times as its positive value.
			for (i in 1..abs(count)) {
				this@GrandpaWorkout.playAnimation(0, animations[0], false, true)
			}
			this@GrandpaWorkout.playAnimation(0, animations[2], false, true)
		}
	}

	inner class MoonwalkRight : SpineAction() {
		private val name: String

		init {
			this.name = "moonwalkR"
		}

		override fun getName(): String {
			return name
		}

		override fun update(dt: Float) {
			val moonwalkDelta = 70f
			val startPos = position
			val endPos = startPos.add(Vec2(moonwalkDelta, 0f))
			val trackTime = trackMoonwalk.getTrackTime()
			// Progress is elapsed track time over total track time, clamped to [0, 1]. For
			// example, 1 s elapsed and 3 s remaining gives 0.25.
			val timeProgressAcrossEntireAnimation = min(
				max(trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime), 0f),
				1f
			)
			// Slides from the start point to the shifted point while the animation plays
			worldActor.setWorldX(startPos.getData()[0] + (endPos.getData()[0] - startPos.getData()[0]) * timeProgressAcrossEntireAnimation)
		}

		override fun start() {
			position = this@GrandpaWorkout.getWorldPosition()
			// checkNotNull throws if the moon walk clip cannot be played, rather than leaving
			// trackMoonwalk unset.
			trackMoonwalk = checkNotNull(this@GrandpaWorkout.playAnimation(0, animations[14], false))
			val animTrack = this@GrandpaWorkout.playAnimation(0, "rotation/0", false, true)
			if (animTrack != null) {
				// The action finishes only when the queued rotation clip completes. It then faces
				// direction 2 and refreshes the pose.
				animTrack.runOnComplete {
					this@GrandpaWorkout.setDirection(2)
					this@GrandpaWorkout.refreshPose()
					finish()
				}
			}
			val velocity = this@GrandpaWorkout.getVelocity()
			val zero = Vec2(0f)
			velocity.getData()[0] = zero.getData()[0]
			velocity.getData()[2] = zero.getData()[1]
		}
	}


	inner class MoonwalkLeft : SpineAction() {
		private val name: String

		init {
			this.name = "moonwalkL"
		}

		override fun getName(): String {
			return name
		}

		override fun update(dt: Float) {
			val moonwalkDelta = 70f
			val startPos = position
			val endPos = startPos.add(Vec2(moonwalkDelta, 0f))
			val trackTime = trackMoonwalk.getTrackTime()
			val timeProgressAcrossEntireAnimation = min(
				max(trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime), 0f),
				1f
			)
			// Slides back from the shifted point to the start point
			worldActor.setWorldX(endPos.getData()[0] + (startPos.getData()[0] - endPos.getData()[0]) * timeProgressAcrossEntireAnimation)
		}

		override fun start() {
			// This reuses the position captured by MoonwalkRight, so it must run after
			// MoonwalkRight in the same scene.
			trackMoonwalk = checkNotNull(this@GrandpaWorkout.playAnimation(0, animations[14], false, true))
			val animTrack = this@GrandpaWorkout.playAnimation(0, "rotation/0", false, true)
			if (animTrack != null) {
				animTrack.runOnComplete {
					// The left slide ends facing direction 1, the opposite of the right slide's
					// direction 2.
					this@GrandpaWorkout.setDirection(1)
					this@GrandpaWorkout.refreshPose()
					finish()
				}
			}
		}
	}

	/**
	 * The listed animations play at inverseSpeed instead of the base scale.
	 */
	override fun getSpeedScale(i: Int, name: String): Float {
		when (name) {
			"fitness/moon_walk",
			"fitness/workout_plank_start",
			"fitness/workout_plank_finish",
			"fitness/press_finish",
			"fitness/headstand",
			"fitness/wheel/wheel_idle",
			"fitness/wheel/wheel_start",
			"fitness/wheel/wheel_finish",
			"fitness/workout_1",
			"fitness/workout_2",
			"fitness/workout_3",
			"fitness/workout_4",
			"fitness/press_start",
			"fitness/press_anmation",
			"fitness/slopes",
			"fitness/sit_up1" -> return inverseSpeed
		}
		// Lotos, sweat and breath clips are not listed, so they keep the base scale.
		return super.getSpeedScale(i, name)
	}

	companion object
}
