// Stand-in for the engine's 2D vector: x and z (or screen x and y) of a position or offset.
package geom

class Vec2(x: Float, y: Float) {
    constructor(v: Float) : this(v, v)
    constructor(v: Vec2) : this(v.x, v.y)
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())
    constructor() : this(0f)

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
    fun data() = values
    fun coords() = values
    /** The second value, as z of a ground position. */
    val z get() = y

    fun copy() = Vec2(x, y)
    operator fun plus(o: Vec2) = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2) = Vec2(x - o.x, y - o.y)
    operator fun times(k: Float) = Vec2(x * k, y * k)
    operator fun div(k: Float) = Vec2(x / k, y / k)
    fun add(o: Vec2) = plus(o)
    fun sub(o: Vec2) = minus(o)
    fun subtract(o: Vec2) = minus(o)
    fun mul(k: Float) = times(k)
    fun scale(k: Float) = times(k)
    fun negate() = times(-1f)
    /** This point less [d] along the second axis: where a route with offset (0, d) ends. */
    fun offset(d: Float) = Vec2(x, y - d)
    /** Turned by [degrees]. */
    fun rotated(degrees: Float): Vec2 {
        val r = Math.toRadians(degrees.toDouble())
        val c = kotlin.math.cos(r).toFloat()
        val s = kotlin.math.sin(r).toFloat()
        return Vec2(x * c - y * s, x * s + y * c)
    }
    fun length() = kotlin.math.sqrt(x * x + y * y)
    override fun toString() = "(%.1f, %.1f)".format(x, y)
}
