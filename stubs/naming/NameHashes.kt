// Stand-in for the engine's name hashes under their other name.
package naming

object NameHashes {
    fun hash(name: String) = v5.Hashes.fromName(name)
}
