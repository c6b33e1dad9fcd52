// Stand-in for the engine's display container: a node of the display tree with children and a position.
package scene

import geom.Vec2
import stage.Stage

open class Container {
    var name: String? = null
    val nameHash get() = naming.Hashes.fromName(name)
    val children = ArrayList<Container>()
    var parent: Container? = null
    var x = 0f
    var y = 0f
    @set:JvmName("isVisible_") var isVisible = true
    var visible: Boolean
        @JvmName("visibleAlias") get() = isVisible
        @JvmName("visibleAlias") set(v) { isVisible = v }

    open val stage: Stage?
        get() = parent?.stage

    fun addChild(child: Container) {
        child.parent?.removeChild(child)
        children.add(child)
        child.parent = this
    }

    fun removeChild(child: Container) {
        if (children.remove(child)) child.parent = null
    }

    /** Called by the stage each frame with the elapsed milliseconds. */
    open fun tick(dt: Long) {
        for (c in children.toList()) c.tick(dt)
    }

    fun getChildByName(name: String): Container? = children.firstOrNull { it.name == name }

    /** Converts a global point to this container's coordinates, writing into [out]. */
    fun globalToLocal(p: Vec2, out: Vec2 = Vec2(0f)): Vec2 {
        var ox = 0f
        var oy = 0f
        var c: Container? = this
        while (c != null) { ox += c.x; oy += c.y; c = c.parent }
        out.x = p.x - ox
        out.y = p.y - oy
        return out
    }
}
