// Stand-in for the engine's actor: a display object placed in the village's world (x, y up, z deep), facing a direction, with a skeleton.
package scene

import geom.Vec2
import rs.lib.mp.spine.SpineObject

open class Actor(name: String = "actor") : Container() {
    init {
        this.name = name
    }

    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    /** 1 faces left, 2 faces right. */
    var direction = 2
    var isDisposed = false
        private set

    /** The village view projects world x straight onto the screen. */
    var screenX: Float
        get() = worldX
        set(v) { worldX = v }

    @get:JvmName("spine") val spineObject = SpineObject(name)

    fun getSpineObject() = spineObject

    @get:JvmName("positionXZ") @set:JvmName("positionXZ")
    var worldPositionXZ: Vec2
        get() = Vec2(worldX, worldZ)
        set(v) { worldX = v.x; worldZ = v.y }

    fun setWorldPositionXZ(v: Vec2) { worldPositionXZ = v }

    override fun tick(dt: Long) {
        spineObject.state.update(dt / 1000f)
        super.tick(dt)
    }

    open fun dispose() {
        isDisposed = true
        parent?.removeChild(this)
    }

    override fun toString() = "$name at (%.0f, %.0f)".format(worldX, worldZ)
}
