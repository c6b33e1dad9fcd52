// Stand-in for grandpa's mood that his controller and scenes share: stage of the day, energy, speed, time, and the flags drawn from the weather.
package emotion

import landscape.LandscapeView

class Mood(private val landscape: LandscapeView) {
    enum class Outfit { NAKED, HEADBAND, WINTER_HAT }

    /** Seconds of scenes and waits since the last reset. */
    private var time = 0f
    @get:JvmName("energyValue")
    var energy = 1f
        private set
    private var catWaiting = false
    private var coffee = false
    private var hurry = false
    private var playful = false

    /** 0 until the first scene or wait after a reset, then 1. */
    fun getStage() = if (time > 0f) 1 else 0

    /** Draws the flags anew from the weather; the day starts again at stage 0. */
    fun reset() {
        time = 0f
        val w = landscape.getLandscapeContext().getWeather()
        val t = if (w.feelsLike.temperature.isProvided()) w.feelsLike.temperature.getValue() else w.temperature.getValue()
        catWaiting = Math.random() < 0.3
        playful = Math.random() < 0.5
        coffee = !t.isNaN() && t < 10f
        hurry = !t.isNaN() && t >= 25f
    }

    fun addTime(seconds: Float) { time += seconds }

    fun getEnergy() = energy
    fun setEnergy(value: Float) { energy = value.coerceIn(0f, 1f) }
    fun cheerUp(value: Float) = setEnergy(energy + value)
    fun level() = energy
    val calmness get() = getTiredness()
    fun getTiredness() = 1f - energy

    /** 1 when tired, 2 when half tired, 0 when fresh. */
    fun getState() = when { energy < 0.3f -> 1; energy < 0.6f -> 2; else -> 0 }
    fun isTired() = getState() == 1

    /** The speed factor of grandpa's walks and animations: slower when tired. */
    fun getSpeed() = 0.75f + 0.25f * energy

    /** Whether grandpa feels like an extra walk on his way. */
    fun isCheerful() = energy >= 0.5f
    val enabled get() = isCheerful()
    val isCalm get() = isCheerful()
    fun isSad() = isCheerful()
    fun canWalk() = isCheerful()
    fun isPositive() = isCheerful()
    fun isWalkAllowed() = isCheerful()
    fun isGood() = isCheerful()

    fun isCatWaiting() = catWaiting
    fun wantsCoffee() = coffee
    val isInHurry get() = hurry
    val isPlayful get() = playful

    fun getOutfit(): Outfit {
        val t = landscape.getLandscapeContext().getWeather().temperature.getValue()
        return when { t >= 25f -> Outfit.NAKED; t < 5f -> Outfit.WINTER_HAT; else -> Outfit.HEADBAND }
    }
}
