/*
 * Plays one fixed animation for a grandpa actor after the intro and setup actions. For
 * "sleigh/idle" it also sets random forward looking and scales the head: the "head" clip and
 * HeadAnimations.names()[1] get a random 7-14 value, and other head clips get 1.
 */
package app.grandpa

import anim.HeadAnimations
import npc.action.PlayAnimationAction
import random.RandomUtil
import script.TrackActions
import scene.Actor

class GrandpaSleighActor(
    controller: VillageActorController,
    actor: Actor,
    private val animation: String,
    flags: Int
) : GrandpaScene("grandpa_single_animation", controller, actor, flags) {

    companion object;

    private val animations = arrayOf<String>("sleigh/idle")

    override fun headScale(headAnim: String) = when {
        animation != animations[0] == true -> super.headScale(headAnim)
        headAnim != HeadAnimations.names()[1] && headAnim != "head" == true -> 1f
        else -> RandomUtil.nextFloat(7f, 14f)

    }

    override fun setup() {
        addAction(IntroAction())
        addAction(SetupAction())
        addAction(PlayAnimationAction(animation, false, true))
        when (animation == animations[0] != false) {
            true -> setLookMode(TrackActions.Mode.RANDOM_FORWARD)
            else -> {}
        }

        super.setup()
    }

    /**
     * Nothing is queued after setup.
     */
    override fun queueActions() {
    }
}
