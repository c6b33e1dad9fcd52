// Stand-in for the skeleton-animation runtime's skeleton: its skin, its setup pose and its slots' attachments.
package rs.lib.mp.spine

import geom.Vec2
import stage.Trace

class Skeleton(private val owner: String) {
    var file = "$owner.skel"
    @set:JvmName("skin_") var skin = "default"
        set(v) { field = v; Trace.print("$owner: skin $v") }
    val attachments = HashMap<String, String>()

    fun setSkin(v: String) { skin = v }
    fun setToSetupPose() {}

    /** A slot's position on the skeleton: there is no skeleton data, so every slot is at the root. */
    fun slotPosition(slot: String) = Vec2(0f)
}
