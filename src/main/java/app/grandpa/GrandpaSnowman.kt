/*
 * Runs a scene in which the actor goes to route node 8, builds a snowman in three parts as a
 * separate spine actor, looks at the sky, jumps for joy three times and walks to node 2. onLoad
 * loads the snowman and starts its blink loop. onStart either finds an existing "snowman_spn"
 * child and ends at once, or queues the full sequence. SnowmanAction drives both the actor and the
 * snowman. keepActor decides whether onDispose disposes the snowman or leaves it in the scene.
 */
package app.grandpa

import scene.Actor
import geom.Vec2
import emotion.Mood
import naming.Hashes as NameHashes
import npc.action.EndAction
import npc.action.MoveAction
import npc.action.MoveAction.MoveState
import npc.action.PauseAction
import npc.action.ResetAction
import npc.action.RouteToNodeAction
import npc.action.SpineAction
import util.Directions as DirectionUtils
import random.RandomUtil as RandomUtils
import rs.lib.mp.spine.SpineObject
import script.TrackActions

class GrandpaSnowman(controller: VillageActorController, actor:Actor, private val mood: Mood, flags:Int):GrandpaScene("grandpa_snowman", controller, actor, flags) {
    /**
     * Set to true when an existing snowman is found, or once the part at index 2 plays; while
     * false, onDispose disposes the snowman.
     */
    private var keepActor: Boolean = false
    /**
     * Holds the snowman actor and shadows the constructor's actor parameter, which is passed on to
     * GrandpaScene.
     */
    private var actor: Actor? = null
    /**
     * Time scale for the ASSET_NAMES animations. For example, a speed factor of 2 gives 0.5, which
     * plays them at half speed.
     */
    private val scale = 1f/speedBase

    override fun onLoad() {
        super.onLoad()
        // Loads the snowman only once; its name lets onStart find it again by hash.
        if (this.actor == null) {
            this.actor = this.loadSpine("snowman", "idle", 1f) {
                playBlink(it.spineObject)
            }
            this.actor?.name = "snowman_spn"
        }
    }

    override fun chooseAction() {
        this.addAction(EndAction())
    }

    override fun onStart() {
        val nameHash = NameHashes.hash("snowman_spn")
        // Looks up the snowman among the display children by name hash; the field takes the
        // result, which is null when no child matches.
        val snowman: Actor? = this.displayContainer.children.firstOrNull { it.nameHash == nameHash } as? Actor
        this.actor = snowman
        // A snowman built earlier is still standing, so the scene ends right away
        if (snowman != null && !this.hasFlag(2)) {
            // Reached only without flag 2; with flag 2 the snowman is rebuilt even if one is
            // standing.
            this.keepActor = true
            this.skipToEnd()
            return
        }
        val offset = Vec2(90f, 0f)
        this.addAction(IntroAction())
        this.addAction(SetupAction())
        if (this.hasFlag(1)) {
            val dest: Vec2 = this.route().node(8).position().plus(offset)
            this.actorObject.worldX = dest.x
            this.actorObject.worldZ = dest.z
            this.setWalkState(1)
        } else {
            this.addAction(PauseAction())
            this.addAction(TrackActions.SetTrack(0))
            if (this.mood.enabled && !isWalkingBlocked) {
                addAction(WalkAction())
            }
            val move = MoveAction(8, MoveState.MOVE_OFFSET)
            move.setOffset(offset)
            this.addAction(move)
        }
        // Parts 0 to 3 build the snowman and end with a look at the sky; then index 4,
        // "joy/joy_jump", plays three times before the actor leaves.
        this.addAction(WaitAttachmentsTask())
        this.addAction(SnowmanAction(0))
        this.addAction(SnowmanAction(1))
        this.addAction(SnowmanAction(2))
        this.addAction(SnowmanAction(3))
        for (i in 0 until 3) {
            this.addAction(SnowmanAction(4))
        }
        this.addAction(RouteToNodeAction(2))
        this.addAction(PauseAction())
        this.addAction(TrackActions.ClearTracks())
        this.addAction(EndAction())
        super.onStart()
        // Culling is turned off after super.onStart has run.
        this.spineDisplay.setUseCulling(false)
    }

    override fun onDispose() {
        super.onDispose()
        // If keepActor is still false, the snowman was never kept, so it is disposed along with
        // the scene.
        if (!this.keepActor) {
            this.actor?.dispose()
        }
    }

    override fun getTimeScale(track: Int, animation: String): Float {
        return if (ASSET_NAMES.contains(animation)) {
            scale
        } else super.getTimeScale(track, animation)
    }

    /**
     * Holds the queue until the snowman spine reports isLoaded, then replaces itself with a
     * ResetAction; until then, update does nothing.
     */
    inner class WaitAttachmentsTask: SpineAction() {

        override fun describe(): String {
            return label
        }
        private val label = "waitAttachments"

        override fun update(t: Float) {
            val so = this@GrandpaSnowman.spineObject
            if (so != null && so.isLoaded) {
                this@GrandpaSnowman.replaceAction(ResetAction())
            }
        }
    }

    inner class SnowmanAction(private val index:Int): SpineAction() {

        override fun describe(): String {
            return label
        }
        private val label = "action($index)"

        /**
         * In the block passed to playOnTrack, index 2 also starts the snowman's head-turn loop,
         * sets walk state 2 and resets the pose; checkNotNull throws if the snowman spine is
         * missing.
         */
        override fun update(t: Float) {
            this.playOnTrack(0, t) {
                if (index == 2) {
                    playHeadTurn(checkNotNull(this@GrandpaSnowman.spineObject))
                    setWalkState(2)
                    resetPose()
                }
                // From part 3 on, the snowman joins the village and the build timestamp is
                // recorded.
                if (index >= 2) {
                    keepActor = true
                    addSpine(this@GrandpaSnowman.spineObject)
                    applyTimestamp()
                }
            }
        }

        override fun start() {
            val pose = this@GrandpaSnowman.pose
            // Zeroes the pose's X, Y and Z scale at the start of each part.
            pose.getScale()[0] = 0f
            pose.getScale()[1] = 0f
            pose.getScale()[2] = 0f
            this@GrandpaSnowman.setAnimation(0, ASSET_NAMES[index], false)
            // Indices 0 to 3 also play the snowman animation at the same index in ANIMATIONS, so
            // index 3 pairs "mini_scene/look_in_the_sky" with "snow_appear"; index 4 only animates
            // the actor.
            if (index < 4) {
                actor?.visible = true
                this@GrandpaSnowman.spineObject?.useCulling = false
                // The first part places the snowman at the actor's position with the same scale
                // and direction, 1 unit further along Z.
                if (index == 0) {
                    actor?.scale = this@GrandpaSnowman.actorObject.scale
                    actor?.worldX = this@GrandpaSnowman.actorObject.worldX
                    actor?.worldY = this@GrandpaSnowman.actorObject.worldY
                    actor?.worldZ = this@GrandpaSnowman.actorObject.worldZ + 1f
                    actor?.direction = DirectionUtils.toDirection(this@GrandpaSnowman.actorObject.direction)
                }
                this@GrandpaSnowman.spineObject?.setAnimation(0, ANIMATIONS[index], false)
            }
        }
    }

    /**
     * Null when no snowman actor is held or when it has no spine.
     */
    private val spineObject: SpineObject?
        private get() = actor?.spineObject

    /**
     * Writes the fixed key "snowman_build_timestamp" into the village's gmtTimestamp.
     */
    private fun applyTimestamp() {
        this.controller.village.gmtTimestamp = "snowman_build_timestamp"
    }

    companion object {
        private val ASSET_NAMES = arrayOf("snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky", "joy/joy_jump")
        /**
         * Indices 0 to 3 match the build parts, 4 is the blink, and 5 and 6 are the head turns.
         */
        private val ANIMATIONS = arrayOf("part_1", "part_2", "part_3", "snow_appear", "eye/blink", "head/to_left", "head/to_right")

        /**
         * Queues a blink on track 1 after a random delay of 1.5 to 4 s, and queues the next one
         * each time a blink completes.
         */
        fun playBlink(sp: SpineObject) {
            val delay: Float = RandomUtils.randomRange(1.5f, 4.0f)
            sp.state.addAnimation(1, ANIMATIONS[4], false, delay).runOnComplete {
                playBlink(sp)
            }
        }

        /**
         * Alternates head turns on track 2: if the current entry is "head/to_right" it queues
         * "head/to_left", and otherwise, even when track 2 is empty, it queues "head/to_right".
         * Each turn waits 4 to 6 s and queues the next when it completes.
         */
        fun playHeadTurn(sp: SpineObject) {
            val delay: Float = RandomUtils.randomRange(4.0f, 6.0f)
            val name = sp.state.getCurrent(2)?.animationName
            val animation: String = ANIMATIONS[if (name == ANIMATIONS[6]) 5 else 6]
            sp.state.addAnimation(2, animation, false, delay).runOnComplete {
                playHeadTurn(sp)
            }
        }
    }
}
