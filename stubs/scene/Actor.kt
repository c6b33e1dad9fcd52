// Stand-in for the engine's actor: a display object placed in the village's world (x, y up, z deep), facing a direction, with a skeleton.
package scene

import geom.Vec2
import landscape.LandscapeView
import math.Vec3
import rs.lib.mp.gl.actor.ActorScriptController
import rs.lib.mp.spine.SpineObject

open class Actor(name: String = "actor") : Container() {
    init {
        this.name = name
    }

    @set:JvmName("worldX_") var worldX = 0f
    @set:JvmName("worldY_") var worldY = 0f
    @set:JvmName("worldZ_") var worldZ = 0f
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

    constructor(landscape: LandscapeView) : this() {
        landscapeView = landscape
    }

    /** The landscape the actor lives in, set by the host. */
    lateinit var landscapeView: LandscapeView
    /** The controller that runs the actor's scripts. */
    var script: ActorScriptController? = null
    @set:JvmName("scale_") var scale = 1f
    var rotation = 0f
    /** The pose the actor keeps between animations: 1 standing, 2 sitting. */
    @set:JvmName("posture_") var posture = 0
    @set:JvmName("pseudoZ_") var pseudoZ = 0f
    @set:JvmName("layer_") var layer = 0
    val spine get() = spineObject
    val content get() = spineObject
    @get:JvmName("distanceMeters_") val distanceMeters get() = worldZ / 100f

    fun getSkeleton() = spineObject
    fun getDistanceMeters() = distanceMeters

    var worldPosition: Vec3
        get() = Vec3(worldX, worldY, worldZ)
        set(v) { worldX = v.values[0]; worldY = v.values[1]; worldZ = v.values[2] }

    @get:JvmName("positionXY") @set:JvmName("positionXY")
    var worldPositionXY: Vec2
        get() = Vec2(worldX, worldY)
        set(v) { worldX = v.x; worldY = v.y }

    fun setWorldX(v: Float) { worldX = v }
    fun setWorldY(v: Float) { worldY = v }
    fun setWorldZ(v: Float) { worldZ = v }
    fun setVisible(v: Boolean) { isVisible = v }
    fun setScale(v: Float) { scale = v }
    fun setPosture(v: Int) { posture = v }
    fun setPseudoZ(v: Float) { pseudoZ = v }
    fun setLayer(v: Int) { layer = v }

    /** Skeleton files, atlas and start animation: there are no files, so the actor is ready at once. */
    fun setSkeletonFiles(files: Array<String>) = spineObject.setSkeleton(files.first())
    fun setSpineSkeletonFiles(files: Array<String>) = setSkeletonFiles(files)
    fun setSkeletonFolder(folder: String) {}
    fun setAtlasName(atlas: String) {}
    fun setSpineAtlasId(atlas: String) {}
    fun setSpineAtlasName(atlas: String) {}
    fun setStartAnimation(name: String) { spineObject.setAnimation(0, name, true) }
    fun setSpineSkin(name: String) = setStartAnimation(name)
    fun onReady(f: () -> Unit) = f()
    fun whenLoaded(f: () -> Unit) = f()
    fun onLoaded(f: (Actor) -> Unit) = f(this)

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
