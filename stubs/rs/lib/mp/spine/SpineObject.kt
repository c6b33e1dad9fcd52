// Stand-in for the skeleton-animation runtime's skeleton: its animation state; there are no skeleton files, so it is loaded at once.
package rs.lib.mp.spine

class SpineObject(val name: String) {
    val state = SpineAnimationState(name)
    var alpha = 1f

    var defaultMix: Float
        get() = state.defaultMix
        set(v) { state.defaultMix = v }

    fun isLoaded() = true

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = state.setAnimation(track, name, loop)

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float = 0f): SpineTrackEntry =
        state.addAnimation(track, name, loop, delay)
}
