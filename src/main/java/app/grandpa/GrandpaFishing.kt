/*
 * Runs the grandpa's fishing scene on a swapped fisherman skeleton: the opening sequence swaps
 * skeletons, walks him to node 18 or places him there directly, and starts fishing. Each later
 * plan call queues one fishing clip until 180 seconds have elapsed, when he packs up and moves to
 * node 2. The catch clips share state through fields: catchName chooses the fish attachment and
 * the golden glow path, and the alpha setters record slot transparency. Once the skeleton swap
 * sets hidden, every finished action clears the fish, garbage and glare props before the base
 * handling. catchType, set from outside, can skip the walk-in and open with a golden catch.
 */
package app.grandpa

import npc.action.EndAction
import npc.action.MoveAction
import npc.action.PauseAction
import npc.action.PlayAnimationAction
import npc.action.SpineAction
import scene.Actor
import config.Settings
import color.ColorTransforms
import graphics.Easing
import math.ColorTransform
import math.MathUtils
import util.Random
import script.TrackActions

internal class GrandpaFishing(
    controller: VillageActorController,
    actor: Actor,
    flags: Int,
) : GrandpaScene("grandpa_fishing", controller, actor, flags) {

    /**
     * Seeded with 1, so the non-fail picks follow the same sequence on each scene instance.
     */
    private val actionRoller = Random(1)
    /**
     * Limits the forced golden catch and its skip-ahead to the first FishingSuccess; later
     * successes pick at random.
     */
    private var goldenCaught = false
    /**
     * Set when FisherSkeleton runs and never reset.
     */
    private var hidden = false
    /**
     * Read by buildSequence and FishingSuccess; goldenFish skips the walk-in and leads with the
     * golden catch.
     */
    var catchType: String? = null
    private var catchName: String = ""
    private var fishAlpha = 1f
    private var garbageAlpha = 1f

    init {
        setState(2)
        actor.setPosture(2)
        setSpeed(1f)
    }

    override fun buildPlan() {
        if (elapsed() > 180f) {
            addAction(StopFishing())
            addAction(MoveAction(2, MoveAction.MoveState.MOVE))
            addAction(PauseAction())
            // Pause length for the PauseAction queued just above.
            setPauseTime(4f)
            addAction(TrackActions.ClearTracks())
            addAction(EndAction())
            return
        }
        // When getRandom().nextInt(3) yields 0, the fail clip is chosen outright; otherwise the
        // seeded actionRoller chooses the case.
        when (if (getRandom().nextInt(3) == 0) 3 else actionRoller.roll(3)) {
            0 -> addAction(FishingIdle())
            1 -> addAction(FishingIdleSleep())
            2 -> addAction(FishingSuccess())
            3 -> addAction(FishingFail())
        }
    }

    /**
     * Only the fourth of the eight values varies, while the rest stay at 1 and 0; the value is
     * also stored in fishAlpha.
     */
    private fun setFishAlpha(value: Float) {
        fishAlpha = value
        spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
    }

    private fun setGarbageAlpha(value: Float) {
        garbageAlpha = value
        // Both garbage slots get the same transform.
        for (attachment in garbageSlots) {
            spine.setSlotColorTransform(attachment, floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
        }
    }

    override fun onActionEnd(v: SpineAction) {
        // Once the fisherman skeleton is in place, every ended action leaves the fish and garbage
        // at alpha 0 and both glare attachments empty, so props shown by one catch clip do not
        // carry into the next.
        if (hidden) {
            setFishAlpha(0f)
            setGarbageAlpha(0f)
            spine.setAttachment("glare", "")
            spine.setAttachment("glare_in_bucket", "")
        }
        super.onActionEnd(v)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Entering fishing_start blends over 0.9 s, as does finish to walk_normal; entering
        // fishing_fail cuts with no blend.
        if (next == "fishing_start") return 0.9f
        if (cur == "fishing_finish" && next == "walk_normal") return 0.9f
        if (next == "fishing_fail") return 0f
        return super.getTransitionTime(cur, next)
    }

    override fun buildSequence() {
        addAction(FisherSkeleton())
        addAction(SetupAction())
        // Start flag 1 or a golden catch skips the walk, and he is placed straight at node 18,
        // taking X from the first and Z from the second component of its position.
        if (!hasStartFlag(1) && catchType != "goldenFish") {
            addAction(PauseAction())
            addAction(TrackActions.SetTrack(0))
            addAction(MoveAction(3, MoveAction.MoveState.MOVE))
            addAction(MoveAction(18, MoveAction.MoveState.MOVE))
        } else {
            val point = pathFinder().node(18).position()
            actor.worldX = point.toArray()[0]
            actor.worldZ = point.toArray()[1]
        }
        if (catchType == "goldenFish") {
            addAction(FishingSuccess())
        } else {
            addAction(StartFishing())
        }
        super.buildSequence()
    }

    inner class FishingIdleSleep : PlayAnimationAction(
        listOf("fishing_sleep_start", "fishing_sleep_idle", "fishing_sleep_end"), false, false
    ) {
        override fun getLabel() = "fishing_idle_sleep"
    }

    inner class FishingFail : PlayAnimationAction("fishing_fail") {
        override fun getLabel() = "fishingFail"

        override fun enter() {
            super.enter()
            // One random item from bucketItems goes into both garbage slots.
            val name = bucketItems.random()
            for (slot in garbageSlots) {
                spine.setAttachment(slot, name)
            }
            setGarbageAlpha(1f)
            setGarbageAlpha(-1f)
        }
    }

    inner class FishingSuccess : SpineAction() {
        private val label = "fishingSuccess"

        override fun getLabel() = label

        override fun enter() {
            val entry = this@GrandpaFishing.playAnimation(0, "fishing_success", false, false)
            // fishTypes includes gold_fish, so a random pick can also take the golden path without
            // catchType.
            catchName = fishTypes.random()
            if (catchType == "goldenFish" && !goldenCaught) {
                catchName = "gold_fish"
                goldenCaught = true
                // Jumps the clip to frame 110 at 30 frames per second, about 3.67 s in.
                checkNotNull(entry).trackTime = 110 / 30f
            }
            spine.setAttachment("fish", catchName)
            if (catchName == "gold_fish") {
                spine.setAttachment("glare", "fx_0003_glare_1")
                spine.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spine.setAttachment("glare", "")
                spine.setAttachment("glare_in_bucket", "")
            }
            setFishAlpha(1f)
            setFishAlpha(-1f)
        }

        override fun update(dt: Float) {
            if (catchName == "gold_fish") {
                // The golden fish and its glare are lit in hand first, then in the bucket.
                val fadeDelay = 293 / 30f
                val entry = checkNotNull(trackEntries()[0])
                val alpha = Easing.ease(elapsed(), 60f, 0.5f)
                val color = ColorTransforms.copyOf(spine.requestColorTransform())
                getStage().lightModel().applyLight(color, actor.distanceMeters, "light")
                val fishColor = ColorTransforms.combine(color, ColorTransform(1f, 1f, 1f, alpha))
                val trackTime = entry.trackTime
                // Before the delay, the hand fish gets the lit colour and its glare gets 0.75 of
                // that alpha, while the bucket slots get the fixed transforms.
                if (trackTime < fadeDelay) {
                    val color1 = ColorTransforms.combine(fishColor, ColorTransform(1f, 1f, 1f, 0.75f))
                    spine.setSlotColorTransform("fish", fishColor, true)
                    spine.setSlotColorTransform("glare", color1, true)
                    spine.setSlotColorTransform("glare_in_bucket", ColorTransforms.create(0f))
                    spine.setSlotColorTransform("fish_in_bucket", ColorTransforms.create(-1f))
                } else {
                    // After the delay, progress runs from the delay to the clip end, and the
                    // bucket glare alpha is progress times 0.75, so halfway gives 0.375.
                    val progress = MathUtils.progress(trackTime, entry.trackDuration, fadeDelay)
                    val color2 = ColorTransforms.combine(fishColor, ColorTransform(1f, 1f, 1f, progress * 0.75f))
                    spine.setSlotColorTransform("fish_in_bucket", fishColor, true)
                    spine.setSlotColorTransform("glare", ColorTransforms.create(0f))
                    spine.setSlotColorTransform("glare_in_bucket", color2, true)
                    setFishAlpha(-1f)
                }
                if (!Settings.reduceEffects) {
                    // Tint the whole skeleton with a golden glow during the catch.
                    val lerp = MathUtils.lerpRange(192 / 30f, 449 / 30f, trackTime)
                    val color2 = spine.requestColorTransform()
                    val color3 = ColorTransform(1f, 0.9f, 0.3f, alpha * lerp * 0.5f)
                    getStage().lightModel().applyLight(color2, actor.distanceMeters, "ground")
                    // Adds the gold RGB scaled by color3's alpha; with alpha and lerp both at 1,
                    // that alpha is 0.5, which adds 0.5, 0.45 and 0.15 to the three channels.
                    color2[0] += color3.toArray()[0] * color3.toArray()[3]
                    color2[1] += color3.toArray()[1] * color3.toArray()[3]
                    color2[2] += color3.toArray()[2] * color3.toArray()[3]
                    spine.applyColorTransform()
                }
            } else {
                // Ordinary fish reset both glare slots and the bucket fish every frame, using the
                // same transforms the gold path sets before its delay.
                spine.setSlotColorTransform("glare", ColorTransforms.create(0f), true)
                spine.setSlotColorTransform("glare_in_bucket", ColorTransforms.create(0f))
                spine.setSlotColorTransform("fish_in_bucket", ColorTransforms.create(-1f))
            }
            advanceTrack(0, dt)
        }
    }

    inner class FishingIdle : PlayAnimationAction("fishing_idle") {
        override fun getLabel() = "fishing_idle"
    }

    inner class FisherSkeleton : SpineAction() {
        private val label = "skel_fisherman"

        override fun getLabel() = label

        override fun enter() {
            // Clears the stored name for track 0, swaps the skeleton, resets the actor and sets
            // hidden; finish() ends the action inside enter, so it takes no frames.
            animNames()[0] = ""
            spine.setSkeleton("fisherman.skel")
            resetActor()
            hidden = true
            finish()
        }
    }

    inner class StopFishing : PlayAnimationAction("fishing_finish") {
        override fun getLabel() = "stopFishing"

        override fun update(dt: Float) {
            // The block passed to advanceTrack sets state 1 and refreshes the pose; enter set
            // state 2 before the clip started.
            advanceTrack(0, dt) {
                this@GrandpaFishing.setState(1)
                this@GrandpaFishing.refreshPose()
            }
        }

        override fun enter() {
            setState(2)
            this@GrandpaFishing.refreshPose()
            super.enter()
        }
    }

    inner class StartFishing : PlayAnimationAction("fishing_start") {
        override fun getLabel() = "startFishing"

        override fun enter() {
            // Puts the scene in state 2 and refreshes the pose before the clip starts, as
            // StopFishing does.
            setState(2)
            this@GrandpaFishing.refreshPose()
            super.enter()
        }
    }

    companion object {

        /**
         * Slots that FishingFail fills and setGarbageAlpha fades.
         */
        val garbageSlots = listOf("garbage", "garbage2")
        /**
         * Attachment names that FishingFail picks from.
         */
        val bucketItems = listOf("banka", "boot", "cola")

        /**
         * Fish attachment names that FishingSuccess picks from; gold_fish also selects the glow
         * path.
         */
        val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
