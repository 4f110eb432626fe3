/*
 * Groups the criteria for a script condition. By default it covers all SeasonMap seasons, the full
 * Int range for temperature and hour, and an empty cloud list.
 */
package app.walk

import yo.lib.mp.model.location.climate.SeasonMap

data class YoScriptCondition(
    val seasons: List<Any> = SeasonMap.SEASONS,
    val clouds: List<Any> = emptyList(),
    val temp: IntRange = Int.MIN_VALUE..Int.MAX_VALUE,
    val hour: IntRange = Int.MIN_VALUE..Int.MAX_VALUE,
    val ignoreNight: Boolean = false,
    val ignorePrecip: Boolean = true,
    val ignoreOvercast: Boolean = true
)
