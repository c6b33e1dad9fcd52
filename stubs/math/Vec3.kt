// Stand-in for the engine's 3D vector: x, y, z of a colour, a velocity or an offset.
package math

class Vec3(x: Float, y: Float, z: Float) {
    constructor(v: Float) : this(v, v, v)

    @get:JvmName("valuesArray") val values = floatArrayOf(x, y, z)

    fun values() = values
    fun getValues() = values
    fun getData() = values
    fun data() = values
    fun getScale() = values
}
