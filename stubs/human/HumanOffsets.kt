// Stand-in for the village's bench seats: where each human sits, in x from the bench node.
package human

import character.Human

object HumanOffsets {
    fun offsetMap(): Map<Human, Float> = mapOf(Human.GRANDPA to 40f, Human.GRANDMA to -40f)
}
