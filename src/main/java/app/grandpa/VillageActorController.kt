/*
 * Drives one village character by alternating between actions and idle timers. tryStartNextAction
 * picks a candidate action, checks it against the action definitions and the current weather,
 * time, season and mood, and runs it. At mood stage 0 the candidate comes from two start actions;
 * at any other stage it comes from a weighted table of 29 entries. When an action finishes,
 * actionDoneListener adds its elapsed time to the mood and starts a TimedScript; when that timer
 * finishes, timerDoneListener adds its duration and calls tryStartNextAction again. The public
 * start methods skip the picker and run one named action directly, and stopCurrentScript ends a
 * requested horse ride before a new script runs.
 */
package app.grandpa

import village.ActionDefinition
import village.ActionDefinitions
import character.ActorHelper
import village.CommonStates
import village.GameWorld
import village.Location
import village.VillageLandscape
import platform.Platform
import config.Settings
import emotion.Mood
import horse.ScriptHorseController
import util.Random
import util.WeightedPicker
import math.MathUtils
import rs.lib.mp.gl.actor.ActorScriptController
import script.Script
import script.TimedScript
import time.TimeOfDay
import naming.Hashes
import scene.Actor
import kotlin.math.max
import kotlin.random.nextInt

class VillageActorController(private val spineActor: Actor) : ActorScriptController(spineActor) {
    private val landscape = spineActor.landscapeView
    /**
     * The cast throws ClassCastException if the actor's landscape is not a VillageLandscape, so
     * construction fails early for any other landscape.
     */
    private val villageLandscape = landscape.getLandscape() as VillageLandscape
    /**
     * Fetched on first use and then reused for the dog, horse, container and action records.
     */
    private val villageContext: GameWorld by lazy { villageLandscape.getWorld() }
    /**
     * Loaded on the first isActionAllowed call, so a controller that never checks an action never
     * loads the definitions.
     */
    private val definitions: Map<String, ActionDefinition> by lazy {
        ActionDefinitions.load()
    }
    /**
     * Used only by startRandomPose to choose the pose passed to GrandpaWorkout.
     */
    private val randomPicker = Random(1)
    /**
     * Used for timer durations through nextInt(IntRange), which includes both ends, and for
     * GrandpaArtist's mode through nextInt(2), which gives 0 or 1.
     */
    private val randomizer = kotlin.random.Random(Platform.randomSeed())

    val mood = Mood(landscape)
    private val seasonNames = listOf("holiday", "normal")
    /**
     * Starts as a random pick from seasonNames and is replaced by updateSeason before each action
     * is chosen or started.
     */
    var season: String
        private set
    /**
     * While true, tryStartNextAction and startBehaviorStep start no action, and stopCurrentScript
     * cancels the active script and finishes the ride.
     */
    var isHorseRequested = false

    init {
        season = seasonNames.random()
    }

    private val village: GameWorld
        get() = villageContext

    private val villageContainer
        get() = village.getContainer()

    private val villageDog: Actor?
        get() = village.getDog()

    private val horseScript: ScriptHorseController?
        get() = village.getHorse().script as? ScriptHorseController
    /**
     * Read only in updateSeason's last branch, so it has no effect in winter or in the WEST area.
     */
    private var seasonOverride: String? = null

    fun getCurrentScript(): Script? = activeScript

    /**
     * Stage 0 limits the choice to the two actions in chooseStartAction; every other stage uses
     * the full weighted table.
     */
    private fun chooseAction(): Pair<Outcome, Script?> {
        return when (mood.getStage()) {
            0 -> chooseStartAction()
            else -> chooseWeightedAction()
        }
    }

    private fun resetMood() {
        mood.reset()
    }

    /** The one weather listener that doStart adds and doDispose removes. */
    private val weatherListener = { resetMood() }

    override fun doDispose() {
        super.doDispose()
        // Removes the same lambda instance that doStart added, so the weather change no longer
        // resets the mood once the controller is disposed.
        landscape.getLandscapeContext().getWeather().onChange.remove(weatherListener)
    }

    override fun doStart() {
        // Mood flags are reset on every weather change as well as once at start.
        landscape.getLandscapeContext().getWeather().onChange.add(weatherListener)
        resetMood()

        // In mode 4 or in debug the controller begins with an idle timer; otherwise it tries to
        // pick an action right away.
        if (landscape.getLandscapeContext().mode == 4 || Settings.isDebug) {
            startHorseScript()
        }
        else {
            tryStartNextAction()
        }
        super.doStart()
    }

    fun tryStartNextAction() {
        // A frozen, disposed or unstarted controller starts nothing here, neither an action nor a
        // timer.
        if (isDisposed || !isStarted || Settings.isFrozen) return
        if (isHorseRequested) {
            startHorseScript()
            return
        }
        // Season is refreshed before the picks, so each candidate is built with the current season
        // value.
        updateSeason()
        // Up to 64 random picks, then fall back to the timer script.
        var n = 64
        while (n-- > 0) {
            val actionResult = chooseAction()
            // Indices 7 and 19 have already been started by tryStartAction or tryStartActionWith
            // inside chooseAction when they come back here.
            val action = actionResult.second as GrandpaScene?
            if (action == null) {
                // A SUCCESS with no script means the request was handled without a local action
                // (requestRide), so the loop stops and neither an action nor a timer is started
                // here.
                if (actionResult.first == Outcome.SUCCESS) return
                continue
            }
            if (isActionAllowed(action)) {
                // An action already running, such as one started inside tryStartAction, is not run
                // a second time; only its speed-setting path differs.
                if (!action.isRunning) {
                    action.setSpeed(mood.getSpeed())
                    runScript(action, actionDoneListener)
                }
                return
            }
            // A rejected pick that is already running is cancelled before the next attempt, so
            // failed candidates do not keep running.
            if (action.isRunning) {
                action.cancel()
            }
        }
        // Reached only when all 64 picks failed or were rejected; the idle timer retries later
        // through timerDoneListener.
        startHorseScript()
    }

    fun isTimerRunning(): Boolean {
        // While a ride is requested, a running TimedScript is not reported as the timer.
        if (isHorseRequested) return false
        val script = activeScript ?: return false
        return script is TimedScript && script.isRunning
    }

    fun isInterruptible(): Boolean {
        if (isTimerRunning()) return false
        val script = activeScript ?: return false
        // Scripts that are not GrandpaScene, including the TimedScript, are never interruptible.
        val action: ActorHelper = script as? GrandpaScene ?: return false
        // A GrandpaSingleAction counts as interruptible in its stand, sit or lie states; any
        // GrandpaScene also counts as interruptible in the shared Idle or Waiting states.
        if (action is GrandpaSingleAction && listOf(
                GrandpaSingleAction.StandState::class,
                GrandpaSingleAction.SitState::class,
                GrandpaSingleAction.LieState::class
            ).contains(action.getStateClass())
        ) {
            return true
        }
        return listOf(CommonStates.Idle::class, CommonStates.Waiting::class).contains(action.getStateClass())
    }

    fun startTimedAction(mode: Int, flag: Int = 0) {
        // stopCurrentScript does nothing unless a horse ride is requested; in that case it cancels
        // the active script and finishes the ride before this action runs.
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaArtist(this, spineActor, mode, flag), actionDoneListener)
    }

    fun startGreetAction(flag: Int = 0) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaGreeting(this, spineActor, flag), actionDoneListener)
    }

    fun startMowing(flag: Int = 0) {
        stopCurrentScript()
        updateSeason()
        runScript(MowBehavior(this, spineActor, mood, flag), actionDoneListener)
    }

    /**
     * Unlike the other start methods, this one does not call stopCurrentScript, so a requested
     * ride is not finished first.
     */
    fun startAnimation(animationName: String, flag: Int = 0) {
        updateSeason()
        runScript(GrandpaSleighActor(this, spineActor, animationName, flag), actionDoneListener)
    }

    fun startChores(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaChores(this, spineActor, mood, flag), actionDoneListener)
    }

    fun startYardWork(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaYardWork(this, spineActor, mood, flag), actionDoneListener)
    }

    fun startSledding(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(SledScene(this, spineActor, mood, flag), actionDoneListener)
    }

    fun startLeisure(flag: Int = 0) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaLeisure(this, spineActor, mood, flag), actionDoneListener)
    }

    fun startDigging(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaDigging(this, spineActor, mood, flag), actionDoneListener)
    }

    fun startIceSkating(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaIceSkating(this, spineActor, mood, flag), actionDoneListener)
    }

    /**
     * Does nothing while a ride is requested; otherwise it picks a GrandpaSingleAction variant
     * from the mood stage and energy, or from night at other stages, and then lowers energy.
     */
    fun startBehaviorStep() {
        if (isHorseRequested) return
        updateSeason()
        val action = if (mood.getStage() == 0) {
            // A normalized energy above 0.5 picks variant 3; anything else picks variant 0.
            val p = MathUtils.normalize(mood.getEnergy(), 0.1f, 0.0f)
            if (p > 0.5f) {
                GrandpaSingleAction(this, spineActor, 3)
            } else {
                GrandpaSingleAction(this, spineActor, 0)
            }
        } else {
            if (landscape.getLandscapeContext().dayState.isNight()) {
                GrandpaSingleAction(this, spineActor, 5)
            } else {
                GrandpaSingleAction(this, spineActor, 4)
            }
        }
        // Stage 0 always sets energy to 0.05; other stages subtract 0.1 with a floor of 0.05. For
        // example, 0.3 becomes 0.2, and 0.12 becomes 0.05 instead of 0.02.
        if (mood.getStage() == 0) {
            mood.setEnergy(0.05f)
        } else {
            mood.setEnergy(max(0.05f, mood.getEnergy() - 0.1f))
        }
        action.setSpeed(mood.getSpeed())
        runScript(action, actionDoneListener)
    }

    fun startScriptAt(index: Int) {
        // Both branches of getActionByIndex return a script, so the !! holds.
        startScript(getActionByIndex(index).second!!)
    }

    fun startSunbathing(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(SunbatheBehavior(this, spineActor, flag), actionDoneListener)
    }

    fun startWalkAroundHouse() {
        stopCurrentScript()
        updateSeason()
        val action = WalkAroundHouseScene(this, spineActor)
        action.setSpeed(mood.getSpeed())
        runScript(action, actionDoneListener)
    }

    fun startWellScene(flag: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val action = WellScene(this, spineActor, flag)
        action.setSpeed(mood.getSpeed())
        runScript(action, actionDoneListener)
    }

    fun startWandering(flag: Int) {
        stopCurrentScript()
        updateSeason()
        val action = WanderScene(this, spineActor, mood, flag)
        action.setSpeed(mood.getSpeed())
        runScript(action, actionDoneListener)
    }

    fun startWoodcutting(flag: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val action = Woodcutter(this, spineActor, mood, flag)
        action.setSpeed(mood.getSpeed())
        runScript(action, actionDoneListener)
    }

    fun startCoffee(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaCoffee(this, spineActor, mood, flag), actionDoneListener)
    }

    fun startScript(script: Script) {
        stopCurrentScript()
        updateSeason()
        runScript(script, actionDoneListener)
    }

    fun startRandomPose(flag: Int) {
        stopCurrentScript()
        updateSeason()
        // The pose comes from randomPicker, while startWorkout always uses pose 2.
        val pose = randomPicker.nextInt(3)
        val action = GrandpaWorkout(this, spineActor, pose, mood, flag)
        action.setSpeed(mood.getSpeed())
        runScript(action, actionDoneListener)
    }

    fun startWorkout(flag: Int) {
        stopCurrentScript()
        updateSeason()
        val action = GrandpaWorkout(this, spineActor, 2, mood, flag)
        action.setSpeed(mood.getSpeed())
        runScript(action, actionDoneListener)
    }

    fun startSwimming(forwards: Boolean, flag: Int = 0) {
        stopCurrentScript()
        updateSeason()
        val action = GrandpaSwimming(this, spineActor, forwards, mood, flag)
        action.setSpeed(mood.getSpeed())
        runScript(action, actionDoneListener)
    }

    fun startCatScene(dir: Int, flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaCatScene(this, spineActor, dir, mood, flag), actionDoneListener)
    }

    fun startSkiing(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(GrandpaSkiBehavior(this, spineActor, mood, flag), actionDoneListener)
    }

    fun startShaman(flag: Int) {
        stopCurrentScript()
        updateSeason()
        runScript(ShamanScene(this, spineActor, mood, flag), actionDoneListener)
    }

    fun startDefaultAction() {
        stopCurrentScript()
        updateSeason()
        runScript(PigPursuitScene(this, spineActor), actionDoneListener)
    }

    fun setSeasonOverride(seasonName: String?) {
        seasonOverride = seasonName
    }

    private fun updateSeason() {
        // Winter takes priority over the area. Winter in WEST gives winter_american, winter
        // elsewhere gives winter2, WEST outside winter gives american, and otherwise the override
        // is used or else holiday or normal is chosen at random.
        val sector = villageLandscape.getLocation().getArea()
        season = when {
            landscape.getLandscapeContext().getSeason().getId() == "winter" && sector == Location.Area.WEST -> "winter_american"
            landscape.getLandscapeContext().getSeason().getId() == "winter" -> "winter2"
            sector == Location.Area.WEST -> "american"
            else -> seasonOverride ?: listOf("holiday", "normal").random()
        }
    }

    /**
     * SUCCESS with a null script means the pick was handled without an action to run; FAILED makes
     * tryStartNextAction try another pick.
     */
    enum class Outcome {
        SUCCESS,
        FAILED
    }

    private fun isActionAllowed(action: GrandpaScene): Boolean {
        // Throws IllegalStateException if an action's definition id has no entry in the loaded
        // definitions.
        val definition = checkNotNull(definitions[action.getDefinitionId()])
        val weather = landscape.getLandscapeContext().getWeather()

        val temperatureRange =
            definition.getTemperature().getMin()..definition.getTemperature().getMax()
        val feelsLikeRange =
            definition.getFeelsLike().getMin()..definition.getFeelsLike().getMax()

        val timeOfDay = landscape.getLandscapeContext().moment
        val hourOfDay = TimeOfDay.getHour(timeOfDay.getLocalTime())

        val calendar = landscape.getLandscapeContext().getWeather().calendar
        val daySection = calendar.dayPart.getValue()
        val moonPhase = calendar.moon
        // The feels-like check falls back to the plain temperature when no feels-like value is
        // provided.
        val feelsLikeTemperature =
            if (weather.feelsLike.temperature.isProvided()) weather.feelsLike.temperature else weather.temperature
        // All conditions must hold, and every range is inclusive. For example, a definition with
        // temperature -5..10 rejects a provided temperature of 12, while a missing temperature
        // passes that check. An empty day-part list allows every day part.
        return definition.getSeasons().contains(landscape.getLandscapeContext().getSeason().getId()) &&
                (definition.getDayParts().isEmpty() || definition.getDayParts().contains(daySection)) &&
                (!weather.temperature.isProvided() || temperatureRange.contains(weather.temperature.getValue())) &&
                (!feelsLikeTemperature.isProvided() || feelsLikeRange.contains(feelsLikeTemperature.getValue())) &&
                hourOfDay in definition.getHours().first..definition.getHours().last &&
                (definition.allowsTired() || !mood.isTired()) &&
                (definition.allowsMoon() || !moonPhase.isVisible()) &&
                (definition.allowsHoliday() || !calendar.isHoliday())
    }

    private fun stopCurrentScript() {
        // Does nothing unless a ride is requested; the flag is cleared before finishRide so later
        // calls return early.
        if (!isHorseRequested) return
        activeScript?.cancel()
        activeScript = null
        isHorseRequested = false
        val script = village.getHorse().script as ScriptHorseController
        script.finishRide()
    }

    /**
     * Ends the idle part of the cycle: it converts the timer's milliseconds to seconds for the
     * mood, then picks the next action.
     */
    private val timerDoneListener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            val action = script as TimedScript
            mood.addTime(action.getDuration() / 1000f)
            tryStartNextAction()
        }
    }

    private fun isContextBusy(): Boolean {
        // While the actor context's state is busy, the chicken counts as not loaded, so index 23
        // fails.
        return spineActor.context.state.isBusy()
    }

    private fun isChickenLoaded(): Boolean {
        if (isContextBusy()) return false
        val nameHash = Hashes.fromName("chicken")
        // Finds the first container child whose name hash matches; if none is found or it is not
        // an Actor, the result is false.
        val chicken = villageContainer.children.firstOrNull { it.nameHash == nameHash } as? Actor ?: return false
        return chicken.getSkeleton().isLoaded()
    }

    /**
     * Counts the action records by action id and reacts to the most common id. Records with ids
     * 25, 3, 25 give counts {25: 2, 3: 1}, which yields GrandpaSingleAction variant 1. Any other
     * winning id gives GrandpaBenchChicken. No records, or an unloaded chicken, gives FAILED.
     */
    private fun pickMostFrequentAction(): Pair<Outcome, Script?> {
        if (!isChickenLoaded()) return Pair(Outcome.FAILED, null)
        val actionStats = mutableMapOf<Int, Int>()
        village.getActionRecords().forEachRecord { actionRecord ->
            actionStats[actionRecord.getActionId()] = 1 + (actionStats[actionRecord.getActionId()] ?: 0)
        }
        var mostFrequentEntry: Map.Entry<Int, Int>? = null
        for (entry in actionStats) {
            // The strict comparison keeps the earlier entry on ties, and mutableMapOf keeps
            // insertion order, so among equal counts the first id met in the records wins.
            if (mostFrequentEntry == null || mostFrequentEntry.value < entry.value) {
                mostFrequentEntry = entry
            }
        }
        if (mostFrequentEntry == null) return Pair(Outcome.FAILED, null)
        return when (mostFrequentEntry.key) {
            25 -> Pair(
                Outcome.SUCCESS,
                GrandpaSingleAction(this, spineActor, 1)
            )

            else -> Pair(
                Outcome.SUCCESS,
                GrandpaBenchChicken(this, spineActor, mood)
            )
        }
    }

    fun getActionByIndex(index: Int = 0): Pair<Outcome, Script?> {
        // Both branches succeed with a script; winter chooses WinterFishing, and every other
        // season chooses GrandpaFishing with the same index.
        return when (landscape.getLandscapeContext().getSeason().getId()) {
            "winter" -> Pair(Outcome.SUCCESS, WinterFishing(this, spineActor, index))
            else -> Pair(Outcome.SUCCESS, GrandpaFishing(this, spineActor, index))
        }
    }

    private fun chooseStartAction(): Pair<Outcome, Script?> {
        // Both entries carry 1.0, so the two single-action variants 0 and 3 are offered alike.
        val picker = WeightedPicker(
            arrayOf(
                Pair(1.0f, 0),
                Pair(1.0f, 1)
            )
        )
        val actionIndex = picker.pick()
        return when (actionIndex) {
            0 -> Pair(
                Outcome.SUCCESS,
                GrandpaSingleAction(this, spineActor, 0)
            )

            1 -> Pair(
                Outcome.SUCCESS,
                GrandpaSingleAction(this, spineActor, 3)
            )

            else -> throw Exception("Unknown action")
        }
    }

    private fun chooseWeightedAction(): Pair<Outcome, Script?> {
        // When mood.isCatWaiting() is true, entry 11 (GrandpaCatScene variant 0) carries 9.0
        // instead of 1.0; entry 20 (coffee) likewise rises from 0.1 to 9.0 when mood.wantsCoffee()
        // is true.
        val catWasPet = mood.isCatWaiting()
        val picker = WeightedPicker(
            arrayOf(
                Pair(1.0f, 0),
                Pair(1.0f, 1),
                Pair(1.0f, 2),
                Pair(1.0f, 3),
                Pair(1.0f, 4),
                Pair(1.0f, 5),
                Pair(1.0f, 6),
                Pair(1.0f, 7),
                Pair(1.0f, 8),
                Pair(1.0f, 9),
                Pair(0.4f, 10),
                Pair(if (catWasPet) 9.0f else 1.0f, 11),
                Pair(1.0f, 12),
                Pair(1.0f, 13),
                Pair(1.0f, 14),
                Pair(1.0f, 15),
                Pair(1.0f, 16),
                Pair(1.0f, 17),
                Pair(1.0f, 18),
                Pair(1.0f, 19),
                Pair(if (mood.wantsCoffee()) 9.0f else 0.1f, 20),
                Pair(1.0f, 21),
                Pair(1.0f, 22),
                Pair(100.0f, 23),
                Pair(1.0f, 24),
                Pair(1.0f, 25),
                Pair(1.0f, 26),
                Pair(1.0f, 27),
                Pair(1.0f, 28)
            )
        )
        // If the floats act as relative weights, the base total is 126.5 (25 entries at 1.0, plus
        // 0.4, 1.0, 0.1 and 100.0). Index 23 would then come up about 79% of the time, and each
        // 1.0 entry under 1%.
        val actionIndex = picker.pick()
        return when (actionIndex) {
            27 -> Pair(
                Outcome.SUCCESS,
                GrandpaCatScene(this, spineActor, 1, mood)
            )

            28 -> Pair(
                Outcome.SUCCESS,
                GrandpaCatScene(this, spineActor, 2, mood)
            )

            // Returns SUCCESS with no script when it sets the horse's ride request, which ends
            // tryStartNextAction without starting anything.
            21 -> requestRide()
            0 -> Pair(
                Outcome.SUCCESS,
                GrandpaWorkout(this, spineActor, 0, mood)
            )

            1 -> Pair(
                Outcome.SUCCESS,
                GrandpaWorkout(this, spineActor, 1, mood)
            )

            2 -> Pair(
                Outcome.SUCCESS,
                GrandpaSwimming(this, spineActor, false, mood)
            )

            3 -> Pair(
                Outcome.SUCCESS,
                GrandpaSwimming(this, spineActor, true, mood)
            )

            4 -> Pair(
                Outcome.SUCCESS,
                WellScene(this, spineActor)
            )

            5 -> Pair(
                Outcome.SUCCESS,
                Woodcutter(this, spineActor, mood)
            )

            6 -> Pair(
                Outcome.SUCCESS,
                WanderScene(this, spineActor, mood)
            )

            // Fails when the village has no dog; otherwise tryStartAction may start the dog play
            // action immediately.
            7 -> tryStartAction(villageDog, 0) { action ->
                action.setSpeed(mood.getSpeed())
            }

            8 -> Pair(
                Outcome.SUCCESS,
                SunbatheBehavior(this, spineActor)
            )

            9 -> Pair(
                Outcome.SUCCESS,
                GrandpaDigging(this, spineActor, mood)
            )

            10 -> Pair(
                Outcome.SUCCESS,
                GrandpaChores(this, spineActor, mood)
            )

            11 -> Pair(
                Outcome.SUCCESS,
                GrandpaCatScene(this, spineActor, 0, mood)
            )

            12 -> Pair(
                Outcome.SUCCESS,
                ShamanScene(this, spineActor, mood)
            )

            13 -> Pair(
                Outcome.SUCCESS,
                GrandpaYardWork(this, spineActor, mood)
            )

            14 -> Pair(
                Outcome.SUCCESS,
                MowBehavior(this, spineActor, mood)
            )

            15 -> Pair(
                Outcome.SUCCESS,
                GrandpaArtist(this, spineActor, randomizer.nextInt(2))
            )

            16 -> Pair(
                Outcome.SUCCESS,
                SledScene(this, spineActor, mood)
            )

            17 -> Pair(
                Outcome.SUCCESS,
                GrandpaSkiBehavior(this, spineActor, mood)
            )

            18 -> Pair(
                Outcome.SUCCESS,
                GrandpaIceSkating(this, spineActor, mood)
            )

            19 -> tryStartActionWith(0) { action ->
                action.setSpeed(mood.getSpeed())
            }

            20 -> Pair(
                Outcome.SUCCESS,
                GrandpaCoffee(this, spineActor, mood)
            )

            22 -> Pair(
                Outcome.SUCCESS,
                PigPursuitScene(this, spineActor)
            )

            // Fails whenever the chicken is not loaded or no records exist, which sends
            // tryStartNextAction on to another pick.
            23 -> pickMostFrequentAction()
            24 -> getActionByIndex()
            25 -> Pair(
                Outcome.SUCCESS,
                GrandpaWorkout(this, spineActor, 2, mood)
            )

            26 -> Pair(
                Outcome.SUCCESS,
                GrandpaCatScene(this, spineActor, 3, mood)
            )

            else -> {
                throw Exception("Unknown action")
            }
        }
    }

    private fun requestRide(): Pair<Outcome, Script?> {
        // Fails if the horse has no ScriptHorseController or a ride is already requested, so a
        // second request is never set on top of a pending one.
        val script = horseScript ?: return Pair(Outcome.FAILED, null)
        if (script.isRideRequested()) return Pair(Outcome.FAILED, null)
        script.setRideRequested(true)
        return Pair(Outcome.SUCCESS, null)
    }

    /**
     * target is only checked for null; the action built is always GrandpaDogPlay with the given
     * variant. The action runs only if isActionAllowed accepts it, and beforeStart is called just
     * before runScript.
     */
    fun tryStartAction(
        target: Actor?,
        variant: Int,
        beforeStart: (GrandpaScene) -> Unit
    ): Pair<Outcome, Script?> {
        if (target == null) return Pair(Outcome.FAILED, null)
        // This stops a requested ride even when the action is later rejected.
        stopCurrentScript()
        updateSeason()
        val action = GrandpaDogPlay(this, spineActor, mood, variant)
        if (isActionAllowed(action)) {
            beforeStart(action)
            runScript(action, actionDoneListener)
            return Pair(Outcome.SUCCESS, action)
        }
        return Pair(Outcome.FAILED, null)
    }

    fun tryStartActionWith(
        variant: Int,
        beforeStart: (GrandpaScene) -> Unit
    ): Pair<Outcome, Script?> {
        stopCurrentScript()
        updateSeason()
        // Same flow as tryStartAction with GrandpaSnowman, but without a target check.
        val action = GrandpaSnowman(this, spineActor, mood, variant)
        if (isActionAllowed(action)) {
            beforeStart(action)
            runScript(action, actionDoneListener)
            return Pair(Outcome.SUCCESS, action)
        }
        return Pair(Outcome.FAILED, null)
    }

    /**
     * Ends the action part of the cycle: it adds the action's elapsed seconds to the mood and then
     * starts an idle timer.
     */
    private val actionDoneListener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            val action = script as ActorHelper
            mood.addTime(action.getElapsedSeconds())
            startHorseScript()
        }
    }

    /**
     * Mode 4 always draws from 20000..30000, and nextInt with an IntRange includes both ends.
     * timerDoneListener divides the timer's getDuration() by 1000 when adding time, so 25000 adds
     * 25.0.
     */
    fun startHorseScript() {
        // Like tryStartNextAction, this starts nothing on a disposed or unstarted controller.
        if (isDisposed || !isStarted) return
        val durationMs = if (landscape.getLandscapeContext().mode == 4) {
            randomizer.nextInt(mode4TimerDurationMs)
        } else {
            // Outside debug this is the same 20000..30000 range as mode 4; in debug it gives 8000
            // or 8001 ms, which adds 8.0 or 8.001 seconds to the mood.
            randomizer.nextInt(timerDurationMs)
        }
        val script = TimedScript(durationMs)
        // The ticker is set before runScript so the timer advances with the landscape stage's
        // ticker.
        script.setTicker(landscape.getStage().ticker)
        runScript(script, timerDoneListener)
    }

    companion object {
        /**
         * Companion properties are initialized once, so Settings.isDebug is read a single time,
         * and later changes to it do not change this range.
         */
        private val timerDurationMs: IntRange = if (Settings.isDebug) IntRange(8000, 8001) else IntRange(20000, 30000)

        private val mode4TimerDurationMs = IntRange(20000, 30000)
    }
}
