// Stand-in for the engine's colour transforms: eight values, four multipliers (r, g, b, a) then four offsets.
package color

import math.ColorTransform

object ColorTransforms {
    /** No change but the alpha multiplier [alpha]. */
    fun create(alpha: Float) = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
    fun copy(ct: FloatArray) = ct.copyOf()
    fun copyOf(ct: FloatArray) = copy(ct)

    /** [ct] with its multipliers scaled by [tint]. */
    fun multiply(ct: FloatArray, tint: ColorTransform) = FloatArray(8) { if (it < 4) ct[it] * tint.components[it] else ct[it] }
    fun combine(ct: FloatArray, tint: ColorTransform) = multiply(ct, tint)

    /** [ct] with [tint]'s colour added, weighted by its alpha. */
    fun tint(ct: FloatArray, tint: ColorTransform) = FloatArray(8) { if (it in 4..6) ct[it] + tint.components[it - 4] * tint.components[3] else ct[it] }

    fun interpolate(a: FloatArray, b: FloatArray, t: Float) = FloatArray(8) { a[it] + (b[it] - a[it]) * t }
}

fun createColorTransform(alpha: Float) = ColorTransforms.create(alpha)
