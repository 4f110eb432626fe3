/*
 * Holds the woodcutter's mood level and derives from it a stage, a scale, a fade factor and the
 * next animation type. Weather sets the level through updateFromWeather, addMood and reduceMood
 * change it within 0 to 1, and decayMood pulls it toward 0.51. The class also answers time and
 * weather questions: whether to fetch firewood, whether to watch the sunset, which headwear to
 * wear and whether it is hot. The landscape, main actor and mood indicator are looked up lazily on
 * first use, and the indicator is drawn only when debug flags are on and the landscape's custom
 * JSON enables it.
 */
package app.dog

import app.spine.ActorModel
import app.walk.LandscapeController
import time.TimeUtils
import app.time.Clock
import app.math.Vector3 as PositionHolder
import landscape.SpineStateHost
import app.debug.DebugFlags
import core.Feedback
import rs.lib.mp.json.getBoolean
import rs.lib.mp.pixi.Quad
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random

class WoodcutterMood(val view: SpineStateHost) {
  private var tickCount = 0

  /**
   * Created on first use, which is the moodLevel initializer, so the starting mood is a
   * time-seeded value in [0, 1).
   */
  private val random: Random by lazy { Random(Feedback.now()) }

  private val landscape by lazy {
    view.getLandscape() as LandscapeController
  }
  private val creature by lazy {
    // The as casts throw ClassCastException if the landscape or main actor has a different type.
    landscape.life.mainActor as ActorModel
  }
  private val moodIndicator by lazy {
    creature.getChildByNameOrNull("mood_indicator", true) as Quad
  }
  private var moodLevel: Float = random.nextFloat()
  private var nightWatchDone: Boolean = false
  val mood: Float get() = moodLevel

  private fun isEvenTick(): Boolean {
    // tickCount only advances in nextAnimationType, so parity alternates per animation choice, not
    // per frame.
    return tickCount % 2 == 0
  }

  private fun updateMoodIndicator() {
    val info = landscape.getLandscapeInfo() ?: return
    val customJson = info.customJson
    if (!DebugFlags.enabled) {
      // don't even show in release build
      return
    }
    val behavior = creature.script as? AnimalBehavior ?: return
    var show = getBoolean(customJson, "showMoodIndicator", false)
    show = show && !behavior.isHidden()
    moodIndicator.requireParent().setVisible(show)
    if (!show) {
      return
    }
    // The indicator shows the behavior's animalState mood, not this class's moodLevel.
    val mood = behavior.animalState.mood
    val x = if (mood > 0.5f) 0.5f else 1.2f
    // Red is (1 - mood)^x and green is mood^x before normalizing: mood 0.25 uses x = 1.2, giving
    // about 0.71 red and 0.19 green.
    var c = PositionHolder((1 - mood).pow(x), mood.pow(x), 0f)
    c.normalize(1f)
    moodIndicator.setColor(c.toColor())
    moodIndicator.setWidth(100f * mood)
    // When the creature is flipped, the bar is right-aligned in a 100-wide box.
    if (creature.getScaleX() < 0) {
      moodIndicator.setX(100 - moodIndicator.getWidth())
    }
    else {
      moodIndicator.setX(0f)
    }
    moodIndicator.updateTransform()
  }

  fun addMood(mood: Float) {
    moodLevel += max(mood, 0f)
    if (moodLevel > 1) moodLevel = 1f
  }

  /**
   * Sum of two range fractions: one above 0.5 and one toward 0 below 0.1.
   */
  fun getMoodScale(): Float {
    val mood = this.moodLevel
    return Clock.fractionInRange(mood, 0.5f, 1f) + Clock.fractionInRange(mood, 0.1f, 0f)
  }

  fun nextAnimationType(): Int {
    // The tick advances before the check, so the first call sees an odd tick.
    tickCount++
    val moodStage = getMoodStage()
    var type = 0
    // Stage 0 gives type 0; stage 1 gives 2 when mood is under 0.25 or on even ticks; stage 2
    // gives 1 on even ticks; stage 3 always gives 1.
    if (moodStage != 0) {
      if (moodStage != 1) {
        if (moodStage != 2) {
          if (moodStage == 3) {
            type = 1
          }
        }
        else if (isEvenTick()) {
          type = 1
        }
      }
      else {
        if (moodLevel < 0.25f || isEvenTick()) {
          type = 2
        }
      }
    }
    return type
  }

  fun getFadeFactor(): Float {
    return Clock.fractionInRange(moodLevel, 0.5f, 0f)
  }

  fun getMoodStage(): Int {
    // Thresholds 0.1, 0.5 and 0.9: a mood of 0.5 is stage 2, and 0.09 is stage 0.
    return if (moodLevel < 0.1f) 0 else if (moodLevel < 0.5f) 1 else if (moodLevel < 0.9f) 2 else 3
  }

  fun isMoodMaxed(): Boolean {
    return getMoodStage() == 3
  }

  /**
   * Returns true only on the first call of a morning (daytime, local hour 10 or earlier)
   */
  fun isTimeForFirewood(): Boolean {
    // Night resets the flag so the next morning can return true once again.
    if (view.getContext().lighting.isNight()) {
      nightWatchDone = false
      return false
    }

    val momentModel = view.getContext().moment
    // check throws IllegalStateException when the time zone is NaN or the local time is undefined.
    check(!momentModel.getTimeZone().isNaN())
    val c = momentModel.getLocalTime()

    check(!TimeUtils.isUndefined(c))
    val localHour = TimeUtils.getHour(c)
    return if (localHour <= 10) {
      if (nightWatchDone) {
        return false
      }
      nightWatchDone = true
      true
    }
    else {
      // After hour 10 the flag also resets, so only the first daytime call in hours up to 10 since
      // the last reset returns true.
      nightWatchDone = false
      false
    }
  }

  fun isSunsetWatching(): Boolean {
    var weather = view.getContext().getWeather()
    var precipitation = view.getContext().getWeather().sky.precipitation
    var clear = weather.sky.clouds
    val clearSky = listOf("clear", "fair", "partlyCloudy").contains(clear)
    val temperature = weather.temperature.value
    // Both temperature bounds are inclusive.
    val temperatureOk = 16f <= temperature && temperature <= 38f
    return view.getContext().getSunInfo().isSunsetWatchingTime() && !precipitation.isPrecipitation() && clearSky && temperatureOk
  }

  fun getHeadwear(): Headwear {
    val temperature = view.getContext().getWeather().temperature.value
    return when {
      // Above 10 degrees no headwear, above 0 up to 10 a headband, 0 or below a winter hat.
      temperature > 10 -> Headwear.NAKED
      temperature > 0 -> Headwear.HEADBAND
      else -> Headwear.WINTER_HAT
    }
  }

  fun isHot(): Boolean {
    return view.getContext().getWeather().temperature.value > 27
  }

  fun updateFromWeather() {
    val weather = view.getContext().getWeather()
    val sky = weather.sky
    var precipitation = sky.precipitation
    val visibility = weather.visibility.resolveDistance()
    val density = if (precipitation.isPrecipitation()) precipitation.getDensity() else 0f
    val clouds = weather.sky.clouds
    // Non-snow precipitation denser than 0.1 gives 0.1 to 0.4 below density 0.5, else 0 to 0.1.
    // Otherwise, non-snow overcast, visibility of 2000 or less, heat above 38 or wind above 12
    // takes the next branch. Otherwise clear or fair skies give 0.9 to 1.0, and anything else
    // gives 0.5 to 1.0.
    moodLevel =
      if (precipitation.isPrecipitation() && !precipitation.isSnow() && density > 0.1f) if (density < 0.5f) 0.1f + 0.3f * random.nextFloat() else 0.1f * random.nextFloat()
      else if (!precipitation.isSnow() && sky.isOvercast()
        || !(visibility > 2000) ||
        !(weather.temperature.value <= 38) ||
        !(weather.wind.speed.value <= 12)) {
        // Visibility of 1000 gives 0.3 + 0.5 × 0.2 = 0.4; when visibility is above 2000, the
        // previous mood is kept.
        if (visibility <= 2000) visibility / 2000 * 0.2f + 0.3f else moodLevel
      }
      else if (density <= 0.1f && (clouds == "clear" || clouds == "fair")) 0.9f + 0.1f * random.nextFloat() else 0.5f + 0.5f * random.nextFloat()
    if (view.getContext().getDay().getSeasonId() == "autumn") {
      // Autumn lowers the result by up to 10 percent.
      moodLevel *= 1 - 0.1f * random.nextFloat()
    }
  }

  fun reduceMood(mood: Float) {
    moodLevel -= max(mood, 0f)
    if (moodLevel < 0) moodLevel = 0f
  }

  fun decayMood(delta: Float) {
    val k = 0.012f
    // Exponential pull toward 0.51: a mood of 1.0 with delta 10 becomes 0.49 × e^-0.12 + 0.51 ≈
    // 0.945.
    moodLevel = (moodLevel - 0.51f) * exp(-k * delta) + 0.51f
    updateMoodIndicator()
  }

  companion object {}

  enum class Headwear {
    NAKED,
    HEADBAND,
    WINTER_HAT
  }
}
