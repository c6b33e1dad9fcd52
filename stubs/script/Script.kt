// Stand-in for the engine's script runtime: a script that starts, runs on a ticker and finishes or is cancelled.
package script

import stage.Ticker

open class Script {
    interface ScriptListener {
        fun onFinish(script: Script)
    }

    var listener: ScriptListener? = null
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var ticker: Ticker? = null
        private set
    private val tickListener: (Long) -> Unit = { if (isRunning) doTick(it) }

    fun setTicker(t: Ticker?) {
        ticker = t
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        ticker?.add(tickListener)
        doStart()
    }

    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        ticker?.remove(tickListener)
        doFinish()
        listener?.onFinish(this)
    }

    fun cancel() {
        if (!isRunning) return
        isRunning = false
        isCancelled = true
        ticker?.remove(tickListener)
        doCancel()
    }

    protected open fun doStart() {}
    protected open fun doTick(dt: Long) {}
    protected open fun doFinish() {}
    protected open fun doCancel() {}
}
