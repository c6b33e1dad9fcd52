// Stand-in for the host's request parameters: keys in the order they were put, a value or none.
package params

class ExtraParams {
    private val map = LinkedHashMap<String, String?>()

    fun put(key: String, value: String?) {
        map[key] = value
    }

    fun get(key: String): String? = map[key]

    fun keys(): Set<String> = map.keys
}
