// Stand-in for the host's landscape context: season, weather with its change signal, calendar, local time, day state and mode.
package landscape

import sound.SoundManager

/** A list of callbacks that the host calls on a change. */
class Signal {
    private val listeners = ArrayList<() -> Unit>()
    fun add(l: () -> Unit) { listeners.add(l) }
    fun remove(l: () -> Unit) { listeners.remove(l) }
    fun dispatch() { for (l in listeners.toList()) l() }
}

/** A temperature in °C that the forecast may leave unprovided (NaN). */
class Temperature(private val value: Float = Float.NaN) {
    fun isProvided() = !value.isNaN()
    fun getValue() = value
}

/** The part of the day at the landscape's time. */
class DayPart(private val moment: Moment) {
    fun getValue() = when (moment.minutes.toInt() / 60 % 24) {
        in 5..10 -> "morning"
        in 11..16 -> "day"
        in 17..21 -> "evening"
        else -> "night"
    }
}

/** The moon shows at night. */
class Moon(private val moment: Moment) {
    fun isVisible() = DayPart(moment).getValue() == "night"
}

class Calendar(moment: Moment, var holiday: Boolean = false) {
    val dayPart = DayPart(moment)
    val moon = Moon(moment)
    fun isHoliday() = holiday
}

class FeelsLike(val temperature: Temperature)

class Weather(val temperature: Temperature, feelsLike: Temperature, val calendar: Calendar) {
    val feelsLike = FeelsLike(feelsLike)
    val onChange = Signal()
    var isRaining = false
}

class Season(private val id: String) {
    fun getId() = id
}

/** The landscape's clock: minutes since midnight, local time; the host advances it. */
class Moment(var minutes: Float) {
    fun getLocalTime() = minutes
}

class DayState(private val moment: Moment) {
    fun isNight() = DayPart(moment).getValue() == "night"
}

/** The landscape's own state: busy while it switches or loads. */
class LandscapeState(var busy: Boolean = false) {
    fun isBusy() = busy
}

class LandscapeContext(
    private var season: Season,
    private val weather: Weather,
    val moment: Moment,
    /** The host's display mode; 4 is the one that begins with a timer. */
    var mode: Int = 0,
    /** None when sound is off. */
    var sound: SoundManager? = SoundManager()
) {
    /** A summer noon with sound [sound]. */
    constructor(sound: SoundManager?, moment: Moment = Moment(720f)) :
        this(Season("summer"), Weather(Temperature(20f), Temperature(), Calendar(moment)), moment, sound = sound)

    val dayState = DayState(moment)
    val state = LandscapeState()

    fun getSeason() = season
    fun getWeather() = weather
    fun soundManager() = sound
    fun sounds() = checkNotNull(sound)
}
