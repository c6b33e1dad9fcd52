package street.creature

/** The creature the village creates: it bounces and says one of its phrases. */
class VillageCreature(context: StreetCreatureContext) : StreetCreature(context) {
    fun speak() {
        startBubble()
        showPhrase()
    }
}
