package yo.core.options

import cache.Cache

/**
 * The app's options; they keep their values in the cache that is current when they are initialized.
 */
class Options {
    var cache: Cache? = null
        private set

    fun initialize() {
        cache = Cache.current
    }
}
