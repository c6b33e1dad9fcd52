// Stand-in for the engine's name hashes: the hash that display objects carry for their name.
package naming

object Hashes {
    fun fromName(name: String?) = name?.hashCode() ?: 0
    fun hash(name: String) = fromName(name)
}
