/*
 * Runs a winter fishing scene in which the figure walks out, plays a chain of fishing animations,
 * idles, catches a fish or garbage, and later walks away with a bucket. buildSequence queues the
 * opening steps. chooseActions then queues either idles plus one catch, or, once the scene age
 * passes 180, the finish and exit. Each FishingAction plays the animations entry at its actionType
 * index. The shared fishName, set when a catch starts, decides whether update lights up a gold
 * fish.
 */
package app.grandpa

import npc.action.EndAction
import npc.action.PauseAction
import npc.action.RouteToNodeAction
import npc.action.SpineAction
import math.ColorTransform
import math.MathUtils
import geom.Vec2
import color.ColorTransforms
import graphics.Easing
import scene.Actor
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

class WinterFishing(controller: Controller, actor: Actor, flags: Int) :
    GrandpaScene("grandpa_winter_fishing", controller, actor, flags) {
    /**
     * The order is fixed because FishingAction.actionType indexes this array: 0 start, 1
     * drill_hole, 2 start_2, 3 finish, 4 idle, 5 success and 6 fail.
     */
    private val animations = arrayOf(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail"
    )
    /**
     * Stays empty until a type 5 action starts, so the lighting branch in update cannot match
     * before a catch.
     */
    private var fishName = ""
    /**
     * Evaluated once at construction; with getSpeed() at 2 every fishing animation gets 0.5.
     */
    private var stepDuration = 1 / getSpeed()


    override fun createActors() {
        super.createActors()
        // The bucket starts hidden and joins the landscape container only after it loads, and only
        // if the view has not been disposed by then.
        val actor = Actor(getLandscape())
        actor.isVisible = false
        actor.name = "bucket"
        actor.setSpineAtlasId("grandpa")
        actor.setSpineAtlasName("grandpa")
        actor.setSpineSkeletonFiles(Array(1) { i -> "bucket.skel" })
        actor.setSpineSkin("animation")
        actor.setScale(1f)
        actor.onLoaded { _: Actor ->
            if (!getLandscapeView().isDisposed) {
                getLandscapeView().getContainer().addChild(actor)
            }
        }
    }

    override fun setupAttachments(v: SpineAction) {
        // Empties the catch slots so no fish, garbage or glare shows until a type 5 or 6 action
        // fills them.
        getSpine().setAttachment("garbage", "")
        getSpine().setAttachment("fish", "")
        getSpine().setAttachment("fx_0003_glare_3", "")
        super.setupAttachments(v)
    }

    override fun getMixTime(cur: String, next: String): Float {
        // Start, success and fail get a mix time of 0, so they cut in with no blend; every other
        // pair uses the base mix.
        return if (listOf(*
                arrayOf(
                    animations.get(0),
                    animations.get(5),
                    animations.get(6)
                )
            ).contains(next)
        ) 0.0f else super.getMixTime(cur, next)
    }


    override fun chooseActions() {
        // This branch queues finish (type 3), which re-attaches the bucket, then a walk to node 2
        // and the end; the other branch keeps the figure fishing.
        if (getSceneAge() > 180) {
            addAction(FishingAction(3))
            addAction(RouteToNodeAction(2))
            addAction(PauseAction())
            addAction(ClearTracks())
            addAction(EndAction())
        } else {
            // nextInt(1, 3) yields 1 or 2, and the loop runs from 0 through lastIdle, so it queues 2 or 3
            // idle actions.
            val lastIdle = getRandom().nextInt(1, 3)
            if (lastIdle >= 0) {
                var idle = 0
                while (true) {
                    addAction(FishingAction(4))
                    if (idle == lastIdle) {
                        break
                    }
                    idle++
                }
            }
            // nextInt(3) returns 0, 1 or 2, so garbage (type 6) comes one time in three and a fish
            // (type 5) two times in three.
            if (getRandom().nextInt(3) == 0) {
                addAction(FishingAction(6))
            } else {
                addAction(FishingAction(5))
            }
        }
    }

    override fun buildSequence() {
        this.addAction(IntroAction())
        this.addAction(SetupAction())
        // With start flag 1 the figure is placed at node 18 in place of the pause and track reset;
        // both paths then route to node 40.
        if (this.hasStartFlag(1)) {
            val point = getNetwork().getNode(18).getPosition()
            figure.setWorldX(point.getData()[0])
            figure.setWorldZ(point.getData()[1])
        } else {
            this.addAction(PauseAction())
            this.addAction(SetTrack(0))
        }
        this.addAction(RouteToNodeAction(40))
        this.addAction(SetAnimation(1))
        // Start, drill and second start play in order, and type 0 detaches the bucket when it
        // starts.
        this.addAction(FishingAction(0))
        this.addAction(FishingAction(1))
        this.addAction(FishingAction(2))
        // Uses the same arguments as the attachActor call that the type 3 action makes, so the
        // bucket sits at the same offset both times.
        attachActor(
            1,
            1,
            "bucket",
            null,
            0.0f,
            1.0f,
            Vec2(0.0f, -40.0f)
        )
        // Runs after this scene's own actions are queued, so those actions come first.
        super.buildSequence()
    }


    override fun getAnimationTime(trackIndex: Int, name: String): Float {
        // Any of the seven fishing animations lasts stepDuration on every track, whatever
        // trackIndex is.
        return if (this.animations.contains(name)) this.stepDuration else super.getAnimationTime(
            trackIndex,
            name
        )
    }

    /**
     * actionType must lie in 0..6, because start uses it directly as an index into animations.
     */
    inner class FishingAction
        (private val actionType: Int) : SpineAction() {
        // For example, type 5 gives "action(5)".
        private val label =
            "action(" + this.actionType + ")"

        override fun getLabel(): String {
            return label
        }

        override fun update(dt: Float) {
            // Lights the last fish item and its glare while it is shown
            if (this.actionType == 5 && fishName == fishItems.last()) {
                // 185 / 30 is about 6.17 seconds of track time; below it the fish and glare slots
                // get their transforms.
                val litUntil = 185 / 30.0f
                // Throws if track 0 has no entry, so the animation that start plays must still be
                // on track 0.
                val trackEntry: SpineTrackEntry = getTracks()[0] ?: throw IllegalStateException(
                    "Required value was null."
                )
                val alpha: Float = Easing.fade(getSceneAge(), 60.0f, 0.5f)
                val colorTransform = ColorTransforms.copy(getSpine().requestColorTransform())
                getLandscape().getLightModel().applyLight(colorTransform, figure.getDistanceMeters(), "light")
                // The fish slot gets the lit transform with its alpha scaled by the fade-in alpha. The glare gets
                // 0.75 of that alpha.
                val colorTransform1 = ColorTransforms.multiply(colorTransform, ColorTransform(1.0f, 1.0f, 1.0f, alpha))
                val trackTime: Float = trackEntry.trackTime
                if (trackTime < litUntil) {
                    val colorTransform3 = ColorTransforms.multiply(
                        colorTransform1,
                        ColorTransform(1.0f, 1.0f, 1.0f, 0.75f)
                    )
                    getSpine().setSlotColorTransform("fish", colorTransform1, true)
                    getSpine().setSlotColorTransform("fx_0003_glare_3", colorTransform3, true)
                }
                // glowProgress follows track time between 64/30 ≈ 2.13 and 213/30 = 7.1 and scales the glow.
                val glowProgress: Float = MathUtils.progress(
                    64 / 30.0f,
                    213 / 30.0f,
                    trackTime
                )
                // Unlike the slot transforms, this request transform is lit with the "ground"
                // model, edited in place, and then applied.
                val requestColorTransform = getSpine().requestColorTransform()
                val colorTransform2 = ColorTransform(
                    1.0f,
                    0.9f,
                    0.3f,
                    alpha * glowProgress * 0.5f
                )
                getLandscape().getLightModel().applyLight(requestColorTransform, figure.getDistanceMeters(), "ground")
                // After the ground light, a warm tint (1, 0.9, 0.3) weighted by its alpha is added
                // to the first three entries. With alpha = 1 and glowProgress = 1 the alpha is 0.5, which adds
                // 0.5, 0.45 and 0.15.
                requestColorTransform[0] =
                    requestColorTransform[0] + colorTransform2.getValues()[0] * colorTransform2.getValues()[3]
                requestColorTransform[1] =
                    requestColorTransform[1] + colorTransform2.getValues()[1] * colorTransform2.getValues()[3]
                requestColorTransform[2] =
                    requestColorTransform[2] + colorTransform2.getValues()[2] * colorTransform2.getValues()[3]
                getSpine().applyColorTransform()
            }
            // Only type 3 passes a block that re-attaches the bucket; every other type passes a
            // block that does nothing.
            updateTrack(0, dt) {
                if (actionType == 3) {
                    attachActor(
                        1,
                        1,
                        "bucket",
                        null,
                        0.0f,
                        1.0f,
                        Vec2(0.0f, -40.0f)
                    )
                }
            }
        }

        override fun start() {
            playAnimation(
                0,
                animations.get(this.actionType),
                false
            )
            // Type 0 detaches the bucket, type 5 picks one of four fish and adds glare_1 for the
            // last one, and type 6 picks one of three garbage items; types 1 to 4 only play their
            // animation.
            when (this.actionType) {
                0 -> this@WinterFishing.detachActor("bucket")
                5 -> {
                    fishName = fishItems.random(Random.Default)
                    this@WinterFishing.getSpine().setAttachment(
                        "fish",
                        fishName
                    )
                    if (fishName == fishItems.last()) {
                        this@WinterFishing.getSpine().setAttachment(
                            "fx_0003_glare_3",
                            "fx_0003_glare_1"
                        )
                    }
                }
                6 -> this@WinterFishing.getSpine().setAttachment(
                    "garbage",
                    trashItems.random(Random.Default)
                )
            }
        }
    }

    companion object {
        /**
         * The last entry gets the glare and lighting, because start and update both compare
         * fishName with fishItems.last().
         */
        val fishItems = listOf(*
            arrayOf("fish_1", "fish_2", "fish_3", "gold_fish")
        )
        val trashItems = listOf(*
            arrayOf("banka", "boot", "cola")
        )
    }
}
