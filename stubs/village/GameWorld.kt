// Stand-in for the village world: its container of actors, the walk graph, the dog, the horse, the pig, the chickens with their action records, and the house door.
package village

import geom.Vec2
import landscape.LandscapeContext
import world.World
import scene.Actor
import scene.Container
import stage.Trace
import world.WalkGraph

class GameWorld(private val container: Container, context: LandscapeContext, val walkGraph: WalkGraph = WalkGraph.village) : World(context) {
    /** One thing a chicken did: the id of its action. */
    class ActionRecord(private val actionId: Int) {
        fun getActionId() = actionId
    }

    /** The chickens' actions as a list of records. */
    class ActionRecords {
        val records = ArrayList<ActionRecord>()
        fun forEachRecord(f: (ActionRecord) -> Unit) = records.toList().forEach(f)
    }

    /** The chickens: each action they play is recorded. */
    inner class Chickens {
        fun playAction(id: Int) {
            Trace.print("chickens: action $id")
            records.records.add(ActionRecord(id))
        }
        fun feed(id: Int) = playAction(id)
    }

    /** The house door: plays its open and close animations, reported like the actors'. */
    class Door {
        val spine = rs.lib.mp.spine.SpineObject("door")
        fun setAnimation(name: String, timeScale: Float) { spine.setAnimation(0, name, false).timeScale = timeScale }
        fun queueAnimation(name: String, timeScale: Float, loop: Boolean) { spine.addAnimation(0, name, loop).timeScale = timeScale }
        fun play(name: String, timeScale: Float) = setAnimation(name, timeScale)
        fun addAnimation(name: String, timeScale: Float, loop: Boolean) = queueAnimation(name, timeScale, loop)
    }

    inner class House {
        fun getDoor() = door
        fun getChickens() = chickens
    }

    class Pig : Actor("pig") {
        val pigSpine get() = spineObject
    }

    private val records = ActionRecords()
    val chickens = Chickens()
    val door = Door()
    val house = House()
    @get:JvmName("dog_") var dog: Actor? = null
    /** The actor grandpa plays and talks with: the dog. */
    val actor: Actor get() = checkNotNull(dog)
    @get:JvmName("horse_") lateinit var horse: Actor
    lateinit var pig: Pig
    /** A value the host keeps by name, such as when the snowman was built. */
    var gmtTimestamp: String? = null

    fun getContainer() = container
    fun getDog() = dog
    fun getPartnerActor() = dog
    fun getHorse() = horse
    fun getActionRecords() = records
    fun pigActor() = pig
    fun worldNode() = container
    fun pathFinder() = this
    fun spineHolder(): Actor = container.children.first { it.name == "chicken" } as Actor
    fun navigator() = this
    fun animator() = chickens
    fun outdoorPigs() = listOf(24, 23, 0)
    fun indoorPigs() = listOf(1, 20, 3)
    fun outdoorOrIndoorPigs(ids: List<Int>) = ids

    /** The x of [actor] off its nearest walk node. */
    fun getNodeX(actor: Actor) = actor.worldX - walkGraph.nearest(Vec2(actor.worldX, actor.worldZ)).position().x
}
