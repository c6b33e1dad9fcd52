// Stand-in for the engine's array picker: picks one item of an array at random.
package picker

object ArrayPicker {
    fun <T> pick(items: Array<T>): T = items.random()
}
