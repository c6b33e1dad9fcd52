/*
 * Runs a skating scene around route node 18 using the skates animations. In the default "jump"
 * mode, onStart calls super.onStart first, then sets the "sport2" skin and sports mode, places the
 * actor near node 18 and starts "skates/lastochka" part way through. Any other mode queues an
 * intro, a setup, a walk through nodes 3 and 18, and the "skates/start" figure, and calls
 * super.onStart last. After that, chooseAction keeps queueing random figures or the
 * finish-and-leave sequence. SkateAction switches culling off, and replaceAction turns it back on.
 */
package app.grandpa

import scene.Actor
import geom.Vec2
import emotion.Mood
import npc.action.EndAction
import npc.action.MoveAction
import npc.action.MoveAction.MoveState
import npc.action.PauseAction
import npc.action.SpineAction
import script.TrackActions

class GrandpaIceSkating(controller: VillageActorController, actor: Actor, private val mood: Mood, flags:Int = 0):GrandpaScene("grandpa_ice_skating", controller, actor, flags) {
    /**
     * Time scale returned for the names in animations, 1/speedBase.
     */
    private val scale = 1f/speedBase
    /**
     * Index 0 is the start, 1 the finish, and 2 onward are the figures chosen at random.
     */
    private val animations = arrayOf("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")
    private var jumped = false
    var mode = "jump"

    /**
     * Re-enables culling before each replaced action; SkateAction.start disables it again.
     */
    override fun replaceAction(action: SpineAction) {
        spineDisplay.useCulling = true
        super.replaceAction(action)
    }

    override fun chooseAction() {
        // Once the scene is 180 s old, or jumped is set, grandpa finishes, walks to node 2 and ends.
        // Otherwise another random figure from index 2 on is played.
        if (jumped || elapsedTime > 180) {
            addAction(SkateAction(1))
            addAction(MoveAction(2, MoveState.MOVE))
            addAction(PauseAction())
            addAction(TrackActions.ClearTracks())
            addAction(EndAction())
        }
        else {
            addAction(SkateAction(random.randomRange(2, 6)))
        }
    }

    override fun onStart() {
        if (mode == "jump") {
            super.onStart()
            this.addAction(IntroAction())
            prepareScene()
            spineDisplay.skeleton.skin = "sport2"
            spineDisplay.skeleton.setToSetupPose()
            setSportsMode(true)
            val dest = route().node(18).position()
            // The actor starts 80 along X and 50 along Z from node 18.
            actorObject.worldX = dest.x + 80
            actorObject.worldZ = dest.z + 50
            val te = setAnimation(0, animations[5], false)
            spineDisplay.useCulling = false
            this.setWalkState(1)
            this.followCamera = false
            // Starts 220/30, about 7.33 s, into the animation; checkNotNull throws if setAnimation
            // returned no entry.
            checkNotNull(te).trackTime = 220f/30f
            return
        }

        this.addAction(IntroAction())
        this.addAction(SetupAction())
        // Flag 1 places the actor exactly on node 18 instead of walking there through node 3.
        if (this.hasFlag(1)) {
            val dest: Vec2 = this.route().node(18).position()
            this.actorObject.worldX = dest.x
            this.actorObject.worldZ = dest.z
        } else {
            this.addAction(PauseAction())
            this.addAction(TrackActions.SetTrack(0))
            this.addAction(MoveAction(3, MoveState.MOVE))
            this.addAction(MoveAction(18, MoveState.MOVE))
        }
        this.addAction(SkateAction(0))
        super.onStart()
    }

    override fun getTimeScale(track: Int, animation: String): Float {
        if (this.animations.contains(animation)) {
            return scale
        }
        return super.getTimeScale(track, animation)
    }

    inner class SkateAction(private val index:Int):SpineAction() {

        override fun describe(): String {
            return label
        }
        private val label = "action($index)"

        /**
         * Plays track 0 only; unlike the coffee scene, it does not call applyProgress.
         */
        override fun update(t: Float) {
            this.playOnTrack(0, t)
        }

        override fun start() {
            this@GrandpaIceSkating.setAnimation(0, this@GrandpaIceSkating.animations[index], false)
            spineDisplay.useCulling = false
            this@GrandpaIceSkating.setWalkState(1)
            this@GrandpaIceSkating.followCamera = false
        }
    }

    companion object {

    }
}
