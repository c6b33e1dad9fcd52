// Stand-in for the engine's 2D vector: x and z (or screen x and y) of a position or offset.
package geom

class Vec2(x: Float, y: Float) {
    constructor(v: Float) : this(v, v)
    constructor(v: Vec2) : this(v.x, v.y)

    val values = floatArrayOf(x, y)

    var x: Float
        get() = values[0]
        set(v) { values[0] = v }
    var y: Float
        get() = values[1]
        set(v) { values[1] = v }

    fun toArray() = values
    fun getData() = values
    @get:JvmName("dataValues") val data get() = values
    val coords get() = values
    fun toFloatArray() = values

    fun copy() = Vec2(x, y)
    operator fun plus(o: Vec2) = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2) = Vec2(x - o.x, y - o.y)
    operator fun times(k: Float) = Vec2(x * k, y * k)
    fun length() = kotlin.math.sqrt(x * x + y * y)
    override fun toString() = "(%.1f, %.1f)".format(x, y)
}
