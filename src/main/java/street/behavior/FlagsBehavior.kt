/*
 * Moves an actor back and forth between two flags, 500 units apart, that the behavior creates
 * itself. onStart locks the owner, adds both flags to the container and places the actor at the
 * left one. Each time the queue empties, the actor walks to the side that flagSide() reports and
 * turns to face the other way. onFinish unlocks the owner and removes the flags.
 */
package street.behavior

import character.ActorHelper
import character.Flag
import character.Turning
import util.Directions as Direction
import geom.Vec2
import npc.action.LinearMoveAction
import scene.Actor
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class FlagsBehavior(actor: Actor) : ActorBehavior(actor) {
    private lateinit var leftFlag: LandscapeActor
    private lateinit var rightFlag: LandscapeActor
    /**
     * Read from node 5 during construction, so nodes() must already be usable when the behavior is
     * created.
     */
    private val flagZ = nodes().node(5).position().toArray()[1]
    private val leftX = nodes().node(5).position().toArray()[0]
    private val rightX = leftX + 500

    init {
        setFlipped(true)
        inertia = ActorHelper.Inertia.NO_INERTIA
    }

    override fun onQueueEmpty() {
        // A flagSide() of 2 means the right flag; any other value sends the actor left.
        val flagX = if (flagSide() == 2) rightX else leftX
        val move = LinearMoveAction(Vec2(flagX, flagZ))
        move.isExact = true
        move.setWaitForCycleEnd(false)
        move.setAllowedNodes(arrayOf(1, 2))
        addAction(move)
        addAction(Turning.Turn(Direction.opposite(flagSide())))
    }

    override fun onFinish() {
        owner().setLocked(false)
        // Requires that onStart has run, since the lateinit flags are read here; the parent check
        // skips removal once the left flag is detached.
        if (leftFlag.parent != null) {
            container().removeChild(leftFlag)
            container().removeChild(rightFlag)
        }
    }

    override fun onStart() {
        owner().setLocked(true)
        // This local shadows the field: the flags sit 1 unit further in Z than the actor, which
        // uses this.flagZ.
        val flagZ = flagZ + 1
        var flag = Flag(world())
        flag.setWorldPositionXZ(Vec2(leftX, flagZ))
        container().addChild(flag)
        leftFlag = flag
        flag = Flag(world())
        flag.setWorldPositionXZ(Vec2(rightX, flagZ))
        container().addChild(flag)
        rightFlag = flag
        actor.setWorldPositionXZ(Vec2(leftX, this.flagZ))
        setDirection(2)
        setIdle()
    }

}
