/*
 * Runs a pig chase: the pig actor is kept 200 units beside grandpa each frame while he runs from
 * one screen edge toward the first or last node of a pig list. That list is picked once, outdoor
 * or indoor at random. It is used both by init and by onStart to choose the route's end. onUpdate
 * also plays a random pig sound every few time units, and onExit detaches the pig from the world
 * node.
 */
package app.grandpa

import scene.Actor
import geom.Vec2
import util.Directions
import npc.action.EndAction
import npc.action.RouteToNodeAction
import npc.action.SetModeAction
import util.Random

class PigPursuitScene(controller: Controller, actor:Actor): GrandpaScene("grandpa_pig_pursuit", controller, actor) {
    private var nextSoundTime = 0f
    /**
     * Lazy, so the outdoor/indoor coin is flipped once and init and onStart see the same list.
     */
    private val lazyPigList by lazy { selectPigList() }
    private val pigList get() = lazyPigList

    private val spine = gameWorld().pigActor().pigSpine
    private val random = Random(2)

    init {
        // Runs at construction, so it forces the lazy pig list before onStart reads it.
        setPigSource(gameWorld().pathFinder().outdoorOrIndoorPigs(pigList))
        walkOffset.y = -30.0f      // offset from the walk area position
    }

    override fun onEnter() {
        super.onEnter()
        gameWorld().pigActor().onReady {
            spine.setAnimation(0, "run", true)
        }
    }

    override fun createActions() {
        addAction(EndAction())
    }

    override fun onExit() {
        super.onExit()
        // Remove the pig only while it is still attached to a stage.
        if (gameWorld().pigActor().stage != null) {
            gameWorld().worldNode().removeChild(gameWorld().pigActor())
        }
    }

    override fun onStart() {
        addAction(IntroAction())
        addAction(SetupAction())
        addAction(SetModeAction("run"))
        // Maps 0 or 1 to -1 or 1, so the arithmetic below can flip on the sign.
        val side = sceneRandom.nextInt(2) * 2 - 1
        // Side 1 starts at screen x 0, and side -1 starts at the camera's right bound.
        val start = Vec2((if (side > 0) 0f else stage().camera.bounds.right), 0f)
        repeat(5) {
            val clamped = walkArea.clamp(grandpa.worldPositionXZ)
            grandpa.worldZ = clamped.y + walkOffset.y
            grandpa.screenX = sceneLayer.globalToLocal(start).x
        }
        // Side 1 moves grandpa 240 units left, side -1 moves him 240 right.
        grandpa.worldX -= side * 240
        setDirection(Directions.fromInt(side))
        // Side 1 routes to the list's first node, otherwise to its last.
        addAction(RouteToNodeAction(if (side > 0) pigList.first() else pigList.last()))
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // Each sound schedules the next one 1 to 3 time units later.
        if (elapsedTime > nextSoundTime) {
            playSound("pig${random.nextInt(5) + 1}.ogg")
            nextSoundTime = elapsedTime + kotlin.random.Random.nextInt(1, 4)
        }
        val pig = gameWorld().pigActor()
        pig.visible = true
        pig.direction = grandpa.direction
        // Copying grandpa's position and direction every frame keeps the pig moving with him.
        pig.worldPosition = grandpa.worldPosition
        when (side) {
            2 -> {
                pig.worldX += 200
            }
            else -> {
                pig.worldX -= 200
            }
        }
    }

    private fun selectPigList(): List<Int> {
        val outdoor = sceneRandom.nextBoolean()
        return if (outdoor) gameWorld().outdoorPigs() else gameWorld().indoorPigs()
    }

    companion object
}
