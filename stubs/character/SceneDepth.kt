// Stand-in for the engine's scene depth: the base pseudo depth of the village's actors.
package character

object SceneDepth {
    fun getBase() = 0f
}
