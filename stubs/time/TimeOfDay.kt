// Stand-in for the engine's time-of-day helper: the hour of a local time given in minutes since midnight.
package time

object TimeOfDay {
    fun getHour(localTime: Float) = (localTime / 60f).toInt() % 24
}
