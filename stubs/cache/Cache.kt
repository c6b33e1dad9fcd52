// Stand-in for the host's storage cache: an in-memory store, one of them current.
package cache

class Cache {
    companion object {
        private val default = Cache()

        var current: Cache? = null
            private set

        fun getDefault(): Cache = default

        fun setCurrent(cache: Cache) {
            current = cache
        }
    }
}
