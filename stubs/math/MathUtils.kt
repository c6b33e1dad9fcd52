// Stand-in for the engine's math helpers: normalizing, ramps and progress between bounds.
package math

object MathUtils {
    /** Where [v] lies from [a] to [b], as 0..1 unclamped. */
    fun normalize(v: Float, a: Float, b: Float) = if (a == b) 0f else (v - b) / (a - b)
    fun inverseLerp(v: Float, a: Float, b: Float) = if (a == b) 0f else (v - a) / (b - a)
    /** Where [v] lies from [a] to [b], clamped to 0..1. */
    fun progress(a: Float, b: Float, v: Float) = inverseLerp(v, a, b).coerceIn(0f, 1f)
    fun lerpRange(a: Float, b: Float, v: Float) = progress(a, b, v)
    /** 0 at [from], 1 at [to], clamped. */
    fun ramp(v: Float, from: Float, to: Float) = progress(from, to, v)
}
