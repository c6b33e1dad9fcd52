/*
 * Builds a one-off grandpa scene in which `variant` picks one short performance: a door animation
 * played beside path point 2, or a walk out along the path map, a chicken feeding, and a walk
 * back. `buildSequence` queues the intro and setup actions, then the chosen action (made through
 * `actionFactory`), then `EndAction`, and only after that hands over to the base class. The action
 * instances are inner classes, so they read this scene's `animNames` and `feedReady`. `feedReady`
 * is shared between `FeedChickenAction.enter` and `update` so each run feeds the chickens once.
 * `PeepOutCandleAction` also recomputes the colour tints of the body, candle, flame and glare on
 * every frame.
 */
package app.grandpa

import action.ActionFactory
import action.ActionResult
import npc.action.EndAction
import npc.action.MoveAction
import npc.action.PauseAction
import npc.action.SpineAction
import scene.Actor
import character.SceneDepth
import script.TrackActions
import color.ColorTransforms
import graphics.Easing
import lighting.applyLight
import math.ColorTransform
import math.MathUtils
import geom.Vec2
import math.Vec3

/**
 * `variant` indexes the six-entry kind array in `buildSequence`, so only values 0 to 5 work; any
 * other value throws there.
 */
class GrandpaSingleAction(
    controller: Controller,
    actor: Actor,
    private val variant: Int,
    flags: Int = 0
) : GrandpaScene("grandpa_single_action", controller, actor, flags) {

    /**
     * Set back to true by `FeedChickenAction.enter` and cleared after the first feed, so a run
     * calls `feed(25)` at most once.
     */
    private var feedReady = true
    private val actionFactory = ActionFactory()
    /**
     * Positions matter here: `getTransitionTime` and the action classes pick names by index 0, 1,
     * 3, 4 and 5, so reordering this array changes which animation each action plays.
     */
    private val animNames = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )

    /**
     * Each factory lambda ignores its arguments and returns a new instance. These registrations
     * must exist before `buildSequence` calls `actionFactory.create`.
     */
    init {
        actionFactory.register(FistAction::class) { createFist(it) }
        actionFactory.register(FeedChickenAction::class) { createFeedChicken(it) }
        actionFactory.register(GunAction::class) { createGun(it) }
        actionFactory.register(PeepOutAction::class) { createPeepOut(it) }
        actionFactory.register(PeepOutCandleAction::class) { createPeepOutCandle(it) }
    }

    /**
     * Places the character beside path point 2, plays `animName` once on track 0 with a matching
     * door animation, and finishes when that track ends.
     */
    abstract inner class AnimatedAction(
        private val animName: String,
        private val doorName: String
    ) : SpineAction() {
        override fun update(delta: Float) {
            val entry = getTrackEntries()[0]
            // A missing track entry counts as finished, so the action cannot stall if the
            // animation never started.
            if (entry == null || entry.isComplete()) {
                // The character is parked, hidden, at point 2 with y reset to 0, undoing the
                // offsets that `enter` applied.
                val pos = getPathMap().getPoint(2).getPosition()
                view.setWorldX(pos.getData()[0])
                view.setWorldY(0.0f)
                view.setWorldZ(pos.getData()[1])
                view.setVisible(false)
                finishAction(ActionResult())
            }
        }

        override fun enter() {
            val pos = getPathMap().getPoint(2).getPosition()
            // The start pose is offset from point 2 by -100 on x, -25 on y and +2 on z, and
            // `update` removes these offsets when the action finishes.
            view.setWorldX(pos.getData()[0] - 100.0f)
            view.setWorldY(-25.0f)
            view.setWorldZ(pos.getData()[1] + 2.0f)
            setCurrentPointId(2)
            updateAppearance()
            view.setVisible(true)
            view.setPseudoZ(SceneDepth.getBase() + 1.0f)
            getTrackAnimNames()[0] = ""
            playAnimation(0, animName, false)
            // The door plays `doorName` once, and the queued looping "idle" then takes over.
            getHouse().getDoor().setAnimation(doorName, getTimeScale())
            getHouse().getDoor().queueAnimation("idle", getTimeScale(), true)
            // Only the x and z components (indices 0 and 2) are zeroed, from the two components of
            // a zero `Vec2`. The y component is left as it was.
            val velocity = getVelocity()
            val zero = Vec2(0.0f)
            velocity.getData()[0] = zero.getData()[0]
            velocity.getData()[2] = zero.getData()[1]
        }
    }

    /**
     * Any of the six scene animations maps to "rotation/0"; every other walk animation falls
     * through to the base rule.
     */
    override fun resolveWalkAnim(walkAnim: String, flag: Boolean): String? {
        for (name in animNames) {
            if (walkAnim == name) {
                return "rotation/0"
            }
        }
        return super.resolveWalkAnim(walkAnim, flag)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Switching to indices 0, 3, 4 or 5 (the door animations) snaps with zero transition time,
        // while "feed_chicken", "schaman" and every other name get the base transition time.
        if (next != animNames[0] && next != animNames[3] && next != animNames[4] && next != animNames[5]) {
            return super.getTransitionTime(cur, next)
        }
        return 0.0f
    }

    override fun onReset() {
    }

    override fun buildSequence() {
        val pos = getPathMap().getPoint(2).getPosition()
        view.setWorldX(pos.getData()[0])
        // Starting at 1 makes the forward walk skip `path[0]`. The return loop below runs from
        // `path.size - 2` down to 0, skipping the target and ending on `path[0]`. For example, a
        // path of [2, 5, 20] moves to 5 and 20, then back to 5 and 2.
        var index = 1
        view.setWorldZ(pos.getData()[1] + 2.0f)
        view.setVisible(false)
        val targetIds = listOf(9, 0, 1, 3)
        val kind = arrayOf(
            FistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class
        )[variant]
        addAction(IntroAction())
        addAction(SetupAction())
        // Four of the five action kinds are played in place. Only `FeedChickenAction` (variants 1
        // and 2) reaches the else branch, so there `targetId` is always 20.
        if (listOf(
                FistAction::class,
                GunAction::class,
                PeepOutAction::class,
                PeepOutCandleAction::class
            ).contains(kind)
        ) {
            addAction(actionFactory.create(kind))
        } else {
            val randomTargetId = targetIds.random()
            val targetId = if (kind == FeedChickenAction::class) 20 else randomTargetId
            val path = getPathMap().findPath(getCurrentPointId(), targetId)
            addAction(PauseAction())
            addAction(TrackActions.SetTrack(0))
            while (index < path.size) {
                addAction(
                    MoveAction(
                        path[index],
                        MoveAction.MoveState.MOVE
                    )
                )
                index++
            }
            // For the feeding kind, two `FeedChickenAction` instances run back to back: one from
            // the factory and one added directly. Since `enter` sets `feedReady` again, each
            // instance feeds 25.
            addAction(actionFactory.create(kind))
            if (kind == FeedChickenAction::class) {
                addAction(FeedChickenAction())
            }
            var back = path.size - 2
            while (-1 < back) {
                addAction(
                    MoveAction(
                        path[back],
                        MoveAction.MoveState.MOVE
                    )
                )
                back--
            }
            addAction(PauseAction())
            addAction(TrackActions.ClearTracks())
        }
        addAction(EndAction())
        // The actions are queued before the base `buildSequence` runs.
        super.buildSequence()
    }

    private fun createFist(args: Array<Any?>): SpineAction {
        return FistAction()
    }

    private fun createFeedChicken(args: Array<Any?>): SpineAction {
        return FeedChickenAction()
    }

    private fun createGun(args: Array<Any?>): SpineAction {
        return GunAction()
    }

    private fun createPeepOut(args: Array<Any?>): SpineAction {
        return PeepOutAction()
    }

    private fun createPeepOutCandle(args: Array<Any?>): SpineAction {
        return PeepOutCandleAction()
    }

    inner class FistAction : AnimatedAction(
        animNames[0],
        "shake one's fist"
    ) {
        override val key = "fist"
    }

    inner class FeedChickenAction : SpineAction() {
        override val key = "feedChicken"

        override fun update(delta: Float) {
            val entry = getTrackEntries()[0]
            // Feeding fires once the track passes 15% of its duration. For a 2-second track, that
            // is after 0.3 s.
            if (feedReady && entry != null && entry.getTrackTime() / entry.getTrackDuration() > 0.15f) {
                getHouse().getChickens().feed(25)
                feedReady = false
            }
            finishWhenTrackEnds(
                0, delta
            )
        }

        /**
         * `feedReady` is reset before the animation starts, so every new run can feed again.
         */
        override fun enter() {
            feedReady = true
            playAnimation(0, animNames[1], false)
        }
    }

    inner class GunAction : AnimatedAction(
        animNames[3],
        "go out with a gun"
    ) {
        override val key = "gun"
    }

    inner class PeepOutAction : AnimatedAction(
        animNames[4],
        "peep_out"
    ) {
        override val key = "peepOut"
    }

    inner class PeepOutCandleAction : AnimatedAction(
        animNames[5],
        "peep_out_candle"
    ) {
        override val key = "peepOutCandle"

        /**
         * This override replaces the base update. A missing entry finishes at once, without moving
         * or hiding the character and without resetting the colour transform.
         */
        override fun update(delta: Float) {
            val entry = getTrackEntries()[0]
            if (entry == null) {
                finishAction(ActionResult())
                return
            }
            if (entry.isComplete()) {
                val pos = getPathMap().getPoint(2).getPosition()
                view.setWorldX(pos.getData()[0])
                view.setWorldY(0.0f)
                view.setWorldZ(pos.getData()[1])
                view.setVisible(false)
                // The colour transform is reset only on normal completion, clearing the tints set
                // on each earlier frame.
                resetColorTransform()
                finishAction(ActionResult())
                return
            }
            val progress = entry.getTrackTime() / entry.getTrackDuration()
            // The glow alpha is the product of two `ramp` factors on track progress and a
            // time-based oscillation, so if any one factor is zero the whole glow disappears.
            val alpha = MathUtils.ramp(progress, 0.0f, 0.11818182f) *
                MathUtils.ramp(progress, 1.0f, 0.8954545f) *
                Easing.oscillate(getElapsedTime(), 30.0f, 0.25f)
            val glow = ColorTransform(1.0f, 0.6f, 0.1f, alpha)
            // The eased light intensity is used as the blend weight between the tinted transform
            // and the copy taken before lighting.
            val level = Easing.ease(getStage().getEnvironment().light.getIntensity())
            val transform = getSpineObject().requestColorTransform()
            // The copy is taken before `applyLight` is given `transform`, so `baseTransform` keeps
            // the values as they were before lighting.
            val baseTransform = ColorTransforms.copy(transform)
            getStage().getEnvironment().applyLight(transform, view.getDistanceMeters(), "light")
            val renderer = getSpineObject()
            val glowR = glow.getData()[0]
            val glowG = glow.getData()[1]
            val glowB = glow.getData()[2]
            val baseColor = Vec3(glowR, glowG, glowB)
            val glowAlpha = glow.getData()[3]
            // The glow colour is scaled by alpha and then halved. At alpha 1 the body tint is
            // (0.5, 0.3, 0.05).
            val scaledR = baseColor.getData()[0] * glowAlpha
            val scaledG = baseColor.getData()[1] * glowAlpha
            val scaledB = baseColor.getData()[2] * glowAlpha
            val scaled = Vec3(scaledR, scaledG, scaledB)
            val halfR = scaled.getData()[0] * 0.5f
            val halfG = scaled.getData()[1] * 0.5f
            val halfB = scaled.getData()[2] * 0.5f
            val half = Vec3(halfR, halfG, halfB)
            renderer.setColorTransform(
                ColorTransforms.interpolate(
                    ColorTransforms.tint(
                        transform,
                        ColorTransform(half, 1.0f)
                    ),
                    baseTransform,
                    level
                )
            )
            // This is called after the interpolated transform is set and before the slot tints
            // below are set.
            getSpineObject().applyColorTransform()
            val candleTarget: rs.lib.mp.spine.SpineObject = getSpineObject()
            // The candle and flame slots are tinted with 1.75 on every channel at the full glow
            // alpha.
            val candleColor = Vec3(1.75f)
            val candleAlpha = glow.getData()[3]
            candleTarget.setSlotColorTransform(
                "candle",
                ColorTransforms.tint(
                    transform,
                    ColorTransform(candleColor, candleAlpha)
                ),
                true
            )
            val flameTarget: rs.lib.mp.spine.SpineObject = getSpineObject()
            val flameColor = Vec3(1.75f)
            val flameAlpha = glow.getData()[3]
            flameTarget.setSlotColorTransform(
                "flame",
                ColorTransforms.tint(
                    transform,
                    ColorTransform(flameColor, flameAlpha)
                ),
                true
            )
            val glareTarget: rs.lib.mp.spine.SpineObject = getSpineObject()
            val glareR = glow.getData()[0]
            val glareG = glow.getData()[1]
            val glareB = glow.getData()[2]
            val glareBase = Vec3(glareR, glareG, glareB)
            // The glare uses the glow colour times 1.75, which is (1.75, 1.05, 0.175), at 0.6 of
            // the glow alpha.
            val glareScaledR = glareBase.getData()[0] * 1.75f
            val glareScaledG = glareBase.getData()[1] * 1.75f
            val glareScaledB = glareBase.getData()[2] * 1.75f
            val glareColor = Vec3(
                glareScaledR,
                glareScaledG,
                glareScaledB
            )
            val glareAlpha = glow.getData()[3] * 0.6f
            glareTarget.setSlotColorTransform(
                "fx_0003_glare_2",
                ColorTransforms.tint(
                    transform,
                    ColorTransform(glareColor, glareAlpha)
                ),
                true
            )
        }
    }

    class StandState
    class SitState
    class LieState

    companion object {
    }
}
