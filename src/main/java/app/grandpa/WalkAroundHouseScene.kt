/*
 * Walks grandpa around the house by queuing ten node moves in a fixed sequence, and it starts on
 * its own with no inertia. He is first placed on a walk-area point and tracked before the moves
 * play.
 */
package app.grandpa

import scene.Actor
import npc.action.MoveAction
import npc.action.MoveAction.MoveState
import script.TrackActions

class WalkAroundHouseScene(controller: Controller, actor: Actor): GrandpaScene ("grandpa_walk_around_house", controller, actor) {

    init {
        inertia = Inertia.NO_INERTIA
        autoStart = true
    }

    override fun onEnter() {
        super.onEnter()
        buildRoute()
    }

    override fun createActions() {
        // The moves are queued in this order, which is not numeric, so reordering these lines
        // changes the path.
        addAction(MoveAction(9, MoveState.MOVE))
        addAction(MoveAction(12, MoveState.MOVE))
        addAction(MoveAction(14, MoveState.MOVE))
        addAction(MoveAction(15, MoveState.MOVE))
        addAction(MoveAction(10, MoveState.MOVE))
        addAction(MoveAction(11, MoveState.MOVE))
        addAction(MoveAction(13, MoveState.MOVE))
        addAction(MoveAction(20, MoveState.MOVE))
        addAction(MoveAction(3, MoveState.MOVE))
        addAction(MoveAction(2, MoveState.MOVE))
    }

    override fun onStart() {
        addAction(IntroAction())
        addAction(SetupAction())
        addAction(TrackActions.Track(1))
        val target = walkArea.pick(2).position
        // The walk area is a ground plane, so the point's y becomes worldZ.
        grandpa.worldX = target.x
        grandpa.worldZ = target.y
        // The base start comes last, after the actions are queued and grandpa is placed.
        super.onStart()
    }

    companion object
}
