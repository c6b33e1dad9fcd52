// Stand-in for the skeleton's head animations: the names of its head tracks.
package anim

object HeadAnimations {
    fun names() = arrayOf("head", "head/look", "head/blink")
}
