// Stand-in for the village's humans that the dog can visit on the bench.
package character

enum class Human { GRANDPA, GRANDMA }
