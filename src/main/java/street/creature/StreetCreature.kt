/*
 * A base creature that plays a randomly picked phrase as a sound and can bounce vertically in a
 * short bubble animation. showPhrase() derives volume from depth and stereo pan from screen
 * position. startBubble() records the current worldY, and tick() then lifts the creature and
 * brings it back over bubbleDuration after bubbleDelay, restoring the base height at the end. The
 * bubble setters affect the very next tick, even in the middle of a bubble.
 */
package street.creature

import kotlin.math.abs
import picker.ArrayPicker
import stage.Creature
import world.World

abstract class StreetCreature(private val context: StreetCreatureContext) : Creature(context) {
    val contextWorld: World
        get() = context.world()

    @JvmField
    var phrases: Array<String>? = null

    private var bubbleActive = false

    private var bubbleElapsed = 0f

    private var bubbleBaseY = 0f

    private var bubbleAmplitude = 40f

    private var bubbleDuration = 250f

    private var bubbleDelay = 0f

    @JvmField
    var bubbleScale = 1f

    fun startBubble() {
        // Ignored while a bubble is running, so the base height is never replaced by a mid-bubble
        // height.
        if (bubbleActive) return

        bubbleBaseY = this.worldY
        bubbleActive = true
        bubbleElapsed = 0f
    }

    protected fun showPhrase() {
        val soundManager = landscapeView.context().soundManager()
        val phrases = this.phrases
        // Does nothing when there is no sound manager or no phrases.
        if (soundManager == null || phrases == null) {
            return
        }
        val phrase = ArrayPicker.pick(phrases)
        var scale = bubbleScale
        if (!contextWorld.baseZ.isNaN()) {
            // Volume falls with the square of depth: a baseZ of 100 and a worldZ of 200 multiply
            // the scale by 0.25; a NaN baseZ leaves the scale unchanged, and the result is clamped
            // to 0..1.
            scale *= contextWorld.baseZ * contextWorld.baseZ / (worldZ * worldZ)
        }
        // Pan maps screenX across the view to -1..1, so half the view width gives 0.
        soundManager.playSound("core/" + phrase, 1f.coerceAtMost(0f.coerceAtLeast(scale)),
                1f.coerceAtMost((-1f).coerceAtLeast(screenX / landscapeView.viewWidth() * 2 - 1)))
    }

    fun setBubbleDuration(bubbleDuration: Float) {
        this.bubbleDuration = bubbleDuration
    }

    fun setBubbleDelay(bubbleDelay: Float) {
        this.bubbleDelay = bubbleDelay
    }

    fun setBubbleAmplitude(bubbleAmplitude: Float) {
        this.bubbleAmplitude = bubbleAmplitude
    }

    /**
     * Moves the creature up and back down while the bubble is active.
     * @param dt time in milliseconds
     */
    override fun tick(dt: Long) {
        super.tick(dt)
        if (isDisposed) return
        if (bubbleActive) {
            bubbleElapsed += (dt)
            // Time before bubbleDelay counts toward bubbleElapsed but does not move the creature.
            var t = bubbleElapsed - bubbleDelay
            if (t < 0) {
                return
            }
            t /= bubbleDuration
            if (t > 1) {
                bubbleElapsed = 0f
                bubbleActive = false
                this.worldY = bubbleBaseY
                return
            }
            var k = t - 0.5f
            // k rises from 0 to 0.5 at the midpoint and falls back to 0, so the peak offset equals
            // bubbleAmplitude: with an amplitude of 40 and t = 0.25, worldY is base + 20.
            k = 0.5f - abs(k)
            this.worldY = bubbleBaseY + bubbleAmplitude * 2 * k
        }
    }
}
