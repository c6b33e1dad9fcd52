/*
 * Drives an actor along a bench at node 34 in random steps, queuing new actions each time its
 * queue empties. While the music_play event is active it sits and hands over to MusicWaitBehavior.
 * Otherwise, direction 1 walks forward and may lie down near GRANDPA or GRANDMA and start a
 * HumanInteractionBehavior with them, while direction 2 walks back until a step would come within
 * range of the bench, then turns around. Visited humans are remembered until the next start, and
 * the walk ends with EndAction once a forward step would leave the allowed range.
 */
package street.behavior

import character.Human
import character.Turning
import util.Directions as Direction
import geom.Vec2
import human.HumanOffsets
import npc.action.EndAction
import npc.action.LinearMoveAction
import npc.action.PlayAnimationAction
import npc.action.StandAction
import npc.action.ToggleAction
import util.WeightedPicker
import scene.Actor

class BenchSitBehavior(actor: Actor) : ActorBehavior(actor) {
    /**
     * Filled by the callback that lieNear() passes to startBehavior; it is read by pickHuman() and
     * the interaction chance in stepForward().
     */
    private val visitedHumans = ArrayList<Human?>()

    init {
        isInterruptible = false
    }

    private fun turnAround() {
        addAction(ActorBehavior.Visibility(false))
        addAction(ToggleAction(true))
        // Moves to 100 units from node 34 before turning, with ToggleAction wrapping the move and
        // the turn.
        addMoveAction(34, 100f, 50f)
        addAction(Turning.Turn(1))
        addAction(ToggleAction(false))
        addAction(StandAction())
    }

    private fun sitForMusic() {
        // The sitting spot is 180 units on the negative side for direction 2 and 100 units on the
        // positive side otherwise; for example, direction 1 at bench + 150 walks back to bench +
        // 100 first.
        val dist = if (actor.direction == 2) -180f else 100f
        val benchX = benchPosition().toArray()[0]
        if (actor.direction == 2 && actor.worldX < benchX + dist ||
                actor.direction == 1 && actor.worldX > benchX + dist) {
            addAction(ActorBehavior.Visibility(false))
            addMoveAction(34, dist, 50f)
        }

        playAnimation("idle/seat_start", true)
        playWithCallback(MusicWaitBehavior(owner()))
    }

    private fun lieNear(h: Human) {
        // Only reached from stepForward(), which runs for direction 1.
        check(actor.direction == 1)
        val move = LinearMoveAction(34, Vec2(humanOffset(h), 50f))
        move.setWaitForCycleEnd(true)
        addAction(move)
        playAnimation("idle/lie_down", false)
        // nextInt(0, 5) excludes 5, so the pause is 0 to 4 whole seconds.
        waitFor(random().nextInt(0, 5) * 1000L)
        startBehavior(HumanInteractionBehavior(owner(), h)) { visitedHumans.add(h) }
    }

    private fun idleAtStop() {
        // One stop in five plays shakes_off or peeing, weighted 2:1, with no getting up; otherwise
        // weights of 1, 1, 2 and 8 out of 12 make lie_down the pick two times in three, followed
        // by a 2 to 10 second wait and getting_up.
        val isPee = random().nextFloat() < 0.2f
        val action = if (isPee)
            WeightedPicker(arrayOf(
                    1f to PlayAnimationAction("idle/shakes_off", true),
                    0.5f to PlayAnimationAction("idle/peeing", true)
            )).pick()
        else
            WeightedPicker(arrayOf(
                    1f to ActorBehavior.Idle(),
                    1f to ActorBehavior.Wait(random().nextInt(1, 2)),
                    2f to PlayAnimationAction("idle/seat_start"),
                    8f to PlayAnimationAction("idle/lie_down")
            )).pick()

        addAction(action)
        if (!isPee) {
            waitFor((random().nextDouble(2.0, 10.0) * 1000).toLong())
            playAnimation("idle/getting_up")
        }
    }

    private fun walkBy(offset: Int) {
        addAction(ActorBehavior.Visibility(false))
        // distanceFromBench() + offset is the current offset from node 34 plus the step: at 200
        // from the bench with a step of 120, the target offset is 320.
        addMoveAction(34, distanceFromBench() + offset, 50f)
        idleAtStop()
    }

    private fun distanceFromBench(): Float {
        return actor.worldX - benchPosition().toArray()[0]
    }

    private fun benchPosition(): Vec2 {
        return nodes().node(34).position()
    }

    private fun humanOffset(h: Human): Float {
        // Map.getValue throws if the human has no entry in the offset map.
        return 18 + HumanOffsets.offsetMap().getValue(h).toFloat()
    }

    private fun humanX(h: Human): Float {
        return benchPosition().toArray()[0] + humanOffset(h)
    }

    private fun pickHuman(): Human? {
        check(actor.direction == 1)
        val options = ArrayList<Pair<Float, Human>>()
        // A human is a candidate only while its bench event is active, the actor is still past
        // that human's x, and it has not been visited yet; with no candidates, pickOrNull()
        // returns null.
        if (eventBus().isActive("grandpa_bench")) {
            if (actor.worldX > humanX(Human.GRANDPA) && !visitedHumans.contains(Human.GRANDPA)) {
                options.add(Pair(1f, Human.GRANDPA))
            }
        }
        if (eventBus().isActive("grandma_bench")) {
            if (actor.worldX > humanX(Human.GRANDMA) && !visitedHumans.contains(Human.GRANDMA)) {
                options.add(Pair(1f, Human.GRANDMA))
            }
        }
        val picker = WeightedPicker(options.toTypedArray())
        return picker.pickOrNull()
    }

    private fun randomStep(): Int {
        return random().nextInt(50, 250) * Direction.sign(actor.direction)
    }

    private fun stepForward() {
        val human = pickHuman()
        if (human != null) {
            // The first interaction always happens once a candidate exists; later ones happen half
            // the time.
            val chance = if (visitedHumans.isEmpty()) 1f else 0.5f
            if (random().nextFloat() < chance) {
                lieNear(human)
                return
            }
        }
        val dist = randomStep()
        // Walking continues while the resulting offset stays above -200: at -100 with a step of
        // -150 the sum is -250, so the behavior ends instead.
        if (distanceFromBench() + dist > -200) {
            walkBy(dist)
            return
        }
        addAction(EndAction())
    }

    private fun stepBack() {
        val dist = randomStep()
        // A step is taken only while the resulting offset stays below 50; any step reaching 50 or
        // more turns the actor around instead.
        if (distanceFromBench() + dist < 50) {
            walkBy(dist)
            return
        }
        turnAround()
    }

    override fun onQueueEmpty() {
        // Music takes precedence over walking; a direction other than 1 or 2 queues nothing.
        if (eventBus().isActive("music_play")) {
            sitForMusic()
            return
        }

        when (actor.direction) {
            1 -> stepForward()
            2 -> stepBack()
        }
    }

    override fun onStart() {
        setDirection(actor.direction)
        // Clearing the list here lets both humans be visited again on each start.
        visitedHumans.clear()
        super.onStart()
    }

    companion object
}
