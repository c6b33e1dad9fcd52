// Stand-in for the GL stage: the root of the display tree, with its ticker and camera.
package stage

import scene.Container

class Stage(val width: Float = 1200f) : Container() {
    val ticker = Ticker()

    class Bounds(val left: Float, val right: Float)
    class Camera(val bounds: Bounds)

    val camera = Camera(Bounds(0f, width))
    val viewport = Viewport(width)

    class Viewport(width: Float) {
        val bounds = ViewBounds(width)
    }

    class ViewBounds(val width: Float)

    init {
        ticker.add { tick(it) }
    }

    override val stage: Stage?
        get() = this
}
