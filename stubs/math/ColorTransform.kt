// Stand-in for the engine's colour tint: red, green, blue and alpha multipliers.
package math

class ColorTransform(r: Float, g: Float, b: Float, a: Float) {
    constructor(rgb: Vec3, a: Float) : this(rgb.values[0], rgb.values[1], rgb.values[2], a)

    val components = floatArrayOf(r, g, b, a)

    fun toArray() = components
    fun getData() = components
    fun getValues() = components
}
