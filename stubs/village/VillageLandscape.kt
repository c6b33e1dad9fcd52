// Stand-in for the host's village landscape: its world and its location.
package village

class VillageLandscape(private val world: GameWorld, private val location: Location) {
    fun getWorld() = world
    fun getLocation() = location
}
