// Stand-in for the skeleton-animation runtime's skeleton: its animation state; there are no skeleton files, so it is loaded at once.
package rs.lib.mp.spine

import stage.Trace

class SpineObject(val name: String) {
    val state = SpineAnimationState(name)
    @get:JvmName("skeleton_") val skeleton = Skeleton(name)
    @get:JvmName("alphaValue") @set:JvmName("alphaValue")
    var alpha = 1f
    @set:JvmName("useCulling_") var useCulling = true
    var playing = true
    /** The colour transform of the whole skeleton and of each slot: eight values, multipliers then offsets. */
    private var colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
    val slotColors = HashMap<String, FloatArray>()

    @get:JvmName("defaultMixValue") @set:JvmName("defaultMixValue")
    var defaultMix: Float
        get() = state.defaultMix
        set(v) { state.defaultMix = v }

    fun isLoaded() = true
    @get:JvmName("loadedValue") val isLoaded get() = isLoaded()

    fun setAlpha(v: Float) { alpha = v }
    fun setDefaultMix(v: Float) { defaultMix = v }
    fun setUseCulling(v: Boolean) { useCulling = v }
    fun getSkeleton() = skeleton

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = state.setAnimation(track, name, loop)

    /** Sets [name] on [track], or queues it after what plays there when [queue] holds. */
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry =
        if (queue) addAnimation(track, name, loop) else setAnimation(track, name, loop)

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float = 0f): SpineTrackEntry =
        state.addAnimation(track, name, loop, delay)

    fun setSkeleton(file: String) {
        skeleton.file = file
        Trace.print("$name: skeleton $file")
    }

    fun setAttachment(slot: String, attachment: String) {
        skeleton.attachments[slot] = attachment
    }

    /** The transform to fill for this frame, reset to no change; [applyColorTransform] applies it. */
    fun requestColorTransform() = colorTransform.also { floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f).copyInto(it) }
    fun setColorTransform(ct: FloatArray) { colorTransform = ct.copyOf() }
    /** Applies the edited colour transform: there is no renderer to push it to. */
    fun applyColorTransform() {}

    fun setSlotColorTransform(slot: String, ct: FloatArray, combine: Boolean = false) {
        slotColors[slot] = ct.copyOf()
    }
}
