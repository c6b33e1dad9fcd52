// Stand-in for the engine: its timer, the ticker of the running stage, set by the start.
package core.engine

import stage.Ticker

object Engine {
    var ticker: Ticker? = null

    fun timer() = ticker
}
