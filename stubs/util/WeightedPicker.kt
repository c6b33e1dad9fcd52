// Stand-in for the engine's weighted picker: picks one item with a chance in proportion to its weight.
package util

class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    fun pickOrNull(): T? {
        val total = items.sumOf { it.first.toDouble() }.toFloat()
        if (items.isEmpty() || total <= 0f) return null
        var r = kotlin.random.Random.nextFloat() * total
        for ((w, item) in items) {
            r -= w
            if (r < 0f) return item
        }
        return items.last().second
    }

    fun pick(): T = pickOrNull() ?: throw NoSuchElementException("nothing to pick")
}
