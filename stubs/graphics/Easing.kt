// Stand-in for the engine's easing: fades and oscillations over time.
package graphics

import kotlin.math.PI
import kotlin.math.sin

object Easing {
    /** Rises from 0 to 1 over [period] seconds of [t], then holds at [level] and above. */
    fun ease(t: Float, period: Float, level: Float) = (t / period).coerceIn(0f, 1f) * (1f - level) + level
    fun fade(t: Float, period: Float, level: Float) = ease(t, period, level)
    /** Smooth step of a light level 0..1. */
    fun ease(v: Float) = v.coerceIn(0f, 1f).let { it * it * (3 - 2 * it) }
    /** A wave of [amplitude] around 1 with [period] seconds. */
    fun oscillate(t: Float, period: Float, amplitude: Float) = 1f - amplitude + amplitude * sin(2 * PI.toFloat() * t / period)
}
