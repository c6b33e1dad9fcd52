/*
 * Runs the well visit: the grandpa actor starts hidden beside node 2, goes to node 33 and draws
 * water in step with the well's own spine. He then walks back to node 2 and the scene ends.
 * initialize queues the whole visit, so addActions adds nothing. Entry and exit use fixed home
 * transition pairs with short durations, and leaving sets start flag 1. While the current
 * animation is "walk", it is replaced by bucket and diagonal variants chosen from the direction
 * and angle.
 */
package app.grandpa

import script.TrackActions
import geom.Vec2
import npc.action.BaseAction
import npc.action.EndAction
import npc.action.PauseAction
import npc.action.RouteToNodeAction
import scene.Actor

class WellScene(controller: VillageActorController, actor: Actor, flags: Int = 0) : GrandpaScene("grandpa_well", controller, actor, flags) {
    companion object {
    }

    init {
        idleTime = 0f
    }

    /**
     * The well is found by name among local's children; the cast throws if that child is not an
     * Actor.
     */
    private fun getWellActor(): Actor = local.getChildByName("well_spn") as Actor

    private fun getSpine() = this.getWellActor().getSpineObject()

    /**
     * Every start index gets the same entry pair.
     */
    override fun getEnterTransition(startIndex: Int): Pair<String, String> {
        return Pair("well/home_in_45", "open_home_in_well")
    }

    override fun getAnimationSpeed(name: String, time: Float): Float {
        // Only names that begin with "well/" and end exactly in "walk" get walkSpeed times
        // animationSpeedScale.
        if (name.startsWith("well/") && name.endsWith("walk")) {
            return walkSpeed * animationSpeedScale
        }
        return super.getAnimationSpeed(name, time)
    }

    override fun getExitTransition(reallyExecuted: Boolean): Pair<String, String> {
        // The start flag and prepareExit are applied whenever an exit transition is requested,
        // whether or not it really executes.
        this.setStartFlag(1)
        this.prepareExit()
        // A transition that is not really executed plays no animation, only the door's.
        val anim = if (reallyExecuted) "well/home_out" else ""
        return Pair(anim, "open_home_out")
    }


    override fun getTransitionDuration(cur: String, next: String): Float {
        // Leaving cuts over at once, while entering blends over 0.25.
        if (next.endsWith("home_out")) return 0f
        if (next.endsWith("home_in_45")) return 0.25f
        return super.getTransitionDuration(cur, next)
    }

    override fun getStartIndex(): Int {
        return 0
    }

    /**
     * Adds nothing; initialize already queues the full visit, ending in EndAction.
     */
    override fun addActions() {

    }

    override fun initialize() {
        var startPoint = path.getNode(2).getPoint()
        displayActor.worldX = startPoint.toArray()[0]
        // He starts 2 units past node 2 on z and hidden.
        displayActor.worldZ = startPoint.toArray()[1] + 2f
        displayActor.visible = false
        this.addAction(IntroAction())
        this.addAction(SetupAction())
        // Start flag 1 places him at the well directly. Otherwise he walks there on track 1.
        if (this.hasFlag(1)) {
            val wellPoint = path.getNode(33).getPoint()
            displayActor.worldX = wellPoint.toArray()[0]
            displayActor.worldZ = wellPoint.toArray()[1]
        } else {
            this.addAction(PauseAction())
            this.addAction(TrackActions.SetTrack(1))
            this.addAction(
                RouteToNodeAction(
                    33
                )
            )
        }
        // Whichever branch brought him to the well, he then takes water, returns to node 2 and
        // ends.
        this.addAction(TakeWaterAction())
        this.addAction(RouteToNodeAction(2))
        this.addAction(PauseAction())
        this.addAction(TrackActions.ClearTracks())
        this.addAction(EndAction())
        super.initialize()
    }

    override fun getWalkAnimation(angle: Float, away: Boolean): String {
        var walkAnim: String
        // Only "walk" is remapped. Going away, under 20 gives the full bucket unless bucketState is
        // 1, and 20 or more gives diagonal_walk_45. Otherwise, 20 or more gives
        // diagonal_walk_from_45, and slower keeps the empty bucket.
        if (this.currentAnim == "walk") {
            walkAnim = "well/walk_empty_bucket"
            if (away) {
                if (angle < 20) {
                    if (bucketState != 1) {
                        walkAnim = "well/walk_full_bucket"
                    }
                } else {
                    walkAnim = "well/diagonal_walk_45"
                }
            } else if (!(angle < 20)) {
                walkAnim = "well/diagonal_walk_from_45"
            }
        } else {
            walkAnim = super.getWalkAnimation(angle, away)
        }
        return walkAnim
    }


    /**
     * Plays the water-drawing animation on the grandpa's track 0 alongside the well spine's
     * "animation". The two are held at the same track time until the grandpa's animation
     * completes.
     */
    inner class TakeWaterAction : BaseAction() {
        private val label: String = "takeWater"

        override fun onStart() {
            this@WellScene.start(0, "well/take_water", false)
            getSpine().setAnimation(0, "animation", false, false)
            // Overwrites entries 0 and 2 of displayTransform's values with the components of a
            // zero vector.
            val transform = displayTransform
            val origin = Vec2(0f)
            transform.getValues()[0] = origin.toArray()[0]
            transform.getValues()[2] = origin.toArray()[1]
        }

        override fun onTick(dt: Float) {
            val myTrackEntry = trackEntries[0]
            val trackEntry = getSpine().state.getCurrent(0)
            if (myTrackEntry != null && trackEntry != null) {
                // On each tick, the well's track time is set from the grandpa's track time rather
                // than advancing on its own.
                trackEntry.trackTime = myTrackEntry.trackTime
            }
            // A missing or completed track-0 entry on the grandpa's side ends the action.
            if (myTrackEntry == null || myTrackEntry.isComplete) {
                finish()
            }
        }

        override fun getName(): String {
            return label
        }
    }
}
