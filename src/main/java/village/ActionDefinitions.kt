package village

/** When a scene of grandpa's may run: its seasons, day parts, temperature and feels-like ranges (°C), hours, and what it allows. */
class ActionDefinition(
    private val seasons: Set<String>,
    private val dayParts: Set<String>,
    private val temperature: Range,
    private val feelsLike: Range,
    private val hours: IntRange,
    private val allows: Set<String>
) {
    class Range(private val min: Float, private val max: Float) {
        fun getMin() = min
        fun getMax() = max
    }

    fun getSeasons() = seasons
    fun getDayParts() = dayParts
    fun getTemperature() = temperature
    fun getFeelsLike() = feelsLike
    fun getHours() = hours
    fun allowsTired() = "tired" in allows
    fun allowsMoon() = "moon" in allows
    fun allowsHoliday() = "holiday" in allows
}

/**
 * The definitions in grandpa_actions.txt, one line a definition id:
 * `id = seasons | day parts | temperature min..max | feels-like min..max | hours from..to | allowed`,
 * lists split by commas; no day parts allows any, `-` allows none of tired, moon and holiday.
 */
object ActionDefinitions {
    fun load(): Map<String, ActionDefinition> {
        val text = checkNotNull(ActionDefinitions::class.java.getResource("/grandpa_actions.txt")).readText()
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.associate { line ->
            val (id, rest) = line.split("=", limit = 2).map { it.trim() }
            val fields = rest.split("|").map { it.trim() }
            id to ActionDefinition(list(fields[0]), list(fields[1]), range(fields[2]), range(fields[3]), range(fields[4]).let { it.getMin().toInt()..it.getMax().toInt() }, list(fields[5]) - "-")
        }
    }

    private fun list(s: String) = s.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    private fun range(s: String) = s.split("..").map { it.trim().toFloat() }.let { ActionDefinition.Range(it[0], it[1]) }
}
