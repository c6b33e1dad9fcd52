/*
 * Sends the grandpa actor along one of two node routes, with a few short mini-scene animations
 * after each pass. Once the scene is older than 90, he returns to node 2 and the scene ends.
 * initialize picks the route and either places him on it or has him walk in; addActions then
 * queues one round each time it is called. Mini-scene speed follows tiredness through moodSpeed,
 * which every onUpdate recomputes. A "rain" event replaces the queue with a rain sequence that
 * also ends at node 2, unless the scene is already ending.
 */
package app.grandpa

import script.TrackActions
import emotion.Mood
import events.EventBus
import kotlin.reflect.KClass
import npc.action.EndAction
import npc.action.PauseAction
import npc.action.PlayAnimationAction
import npc.action.RouteToNodeAction
import scene.Actor
import util.Random

class WanderScene(controller: VillageActorController, actor: Actor, private val mood: Mood, flags: Int = 0) :
    GrandpaScene("grandpa_wander", controller, actor, flags), EventBus.EventListener {
    companion object {
    }

    /**
     * Set in initialize; as a lateinit, reading it before then throws, so addActions depends on
     * initialize having run.
     */
    private lateinit var points: Array<Int>
    /**
     * A generator separate from rng(), used only to pick mini-scenes.
     */
    private val myRandom = Random(2)
    private var moodSpeed = 1f
    /**
     * The last entry, "sweat", is reached only through index 7 when the mood is tired; the other
     * seven are picked at random.
     */
    private val miniScenes = arrayOf<String>(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    init {
        scalePixelToCharacterFactor = 0.65f
    }


    override fun resolveWalkAnim(walkAnim: String, flag: Boolean): String? {
        // Only when flag is set does a mini-scene become "rotation/0"; otherwise the base class
        // decides.
        if (miniScenes.contains(walkAnim) && flag) {
            return "rotation/0";
        }
        return super.resolveWalkAnim(walkAnim, flag)
    }

    override fun onEnter() {
        super.onEnter()
        this.updateSpeed()
    }

    override fun addActions() {
        // Past 90 he heads home instead of starting another round.
        if (getSceneAge() > 90) {
            this.addAction(RouteToNodeAction(2))
            this.addAction(PauseAction())
            this.addAction(TrackActions.ClearTracks())
            this.addAction(EndAction())
            return
        }
        this.addAction(RouteToNodeAction(points))
        // Each of the two sweat checks passes when nextFloat() exceeds 0.7, so a tired grandpa can
        // sweat both before and after the round.
        if (mood.isTired() && rng().nextFloat() > 0.7f) {
            this.addAction(PlayAnimationAction(miniScenes.get(7)))
        }
        val count = rng().nextInt(2, 5)
        for (i in 0 until count) {
            // nextIndex(7) is given the number of entries before "sweat".
            this.addAction(PlayAnimationAction(miniScenes.get(myRandom.nextIndex(7))))
        }
        if (mood.isTired() && rng().nextFloat() > 0.7f) {
            this.addAction(PlayAnimationAction(miniScenes.get(7)))
        }
    }

    override fun onAttach() {
        super.onAttach()
        eventBus().unsubscribe(this)
    }

    override fun initialize() {
        // A coin flip picks the six-node route or the four-node one.
        points = if (rng().nextBoolean()) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }
        this.addAction(IntroAction())
        this.addAction(SetupAction())
        if (this.hasFlag(1)) {
            // With start flag 1 he appears at a random node of the chosen route instead of walking
            // in.
            val roadPos = this.path.getNode(points.random()).getPoint()
            displayActor.worldX = roadPos.toArray()[0]
            displayActor.worldZ = roadPos.toArray()[1]
        } else {
            this.addAction(PauseAction())
            this.addAction(TrackActions.SetTrack(0))
            if (mood.isCheerful() && !this.isWalkingBlocked) {
                this.addAction(WalkAction())
            }
        }
        super.initialize()
        eventBus().subscribe("rain", this)
    }

    override fun onUpdate(dt: Long) {
        // interpolates from 0.7 down to 0.5 by tiredness
        moodSpeed = (0.5f - 0.7f) * mood.getTiredness() + 0.7f
        super.onUpdate(dt)
    }


    override fun onEvent(e: Any?) {
        onRain(e as EventBus.Event)
    }

    override fun getSpeedFor(track: Int, name: String): Float {
        if (miniScenes.contains(name)) {
            return moodSpeed
        }
        return super.getSpeedFor(track, name)
    }

    fun onRain(event: EventBus.Event) {
        if (event.type == "rain") {
            // Returns early when currentAction() equals the ClearTracks or EndAction class, so an
            // ending already under way is not replaced.
            val ending =
                listOf<KClass<*>>(TrackActions.ClearTracks::class, EndAction::class).contains(currentAction())
            if (ending) return
            // The rain sequence walks to node 2 between RainAction and AfterRainAction, then ends
            // the same way as the normal exit.
            this.dropActions()
            this.addAction(RainAction())
            this.addAction(RouteToNodeAction(2))
            this.addAction(AfterRainAction())
            this.addAction(PauseAction())
            this.addAction(TrackActions.ClearTracks())
            this.addAction(EndAction())
        }
    }


}
