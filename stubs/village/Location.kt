// Stand-in for the host's location: the area of the world the landscape is in.
package village

class Location(private val area: Area = Area.EAST) {
    enum class Area { EAST, WEST }

    fun getArea() = area
}
