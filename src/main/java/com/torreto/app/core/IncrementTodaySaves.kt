/*
 * Records one save in a preferences edit: a daily count that resets when the stored date is not
 * today, a running total, an optional per-package count kept as a JSON string, and a day streak.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys
import java.time.LocalDate
import org.json.JSONObject

/** Increments today's save count, the all-time total, the per-package count and the daily streak in the given preferences. */
internal fun incrementTodaySaves(
    preferences: MutablePreferences,
    packageName: String?,
) {
    val today = LocalDate.now().format(PreferencesRepository.ISO_FMT)
    val prevDate = preferences[Keys.TODAY_DATE].orEmpty()
    // A stale or missing date restarts the day count, so the first save on a new day stores 1.
    val prevCount = if (prevDate == today) preferences[Keys.TODAY_SAVES] ?: 0 else 0
    preferences[Keys.TODAY_SAVES] = prevCount + 1
    preferences[Keys.TODAY_DATE] = today

    preferences[Keys.ALL_TIME_SAVES] = (preferences[Keys.ALL_TIME_SAVES] ?: 0) + 1

    if (packageName != null) {
        val mapJson = preferences[Keys.SAVES_PER_PACKAGE_JSON] ?: "{}"
        // Unparseable stored JSON is replaced by an empty object, which drops earlier per-package
        // counts instead of throwing.
        val map = runCatching { JSONObject(mapJson) }.getOrElse { JSONObject() }
        val prev = map.optInt(packageName, 0)
        map.put(packageName, prev + 1)
        preferences[Keys.SAVES_PER_PACKAGE_JSON] = map.toString()
    }

    val lastDate = preferences[Keys.LAST_STREAK_DATE].orEmpty()
    val yesterday = LocalDate.now().minusDays(1).format(PreferencesRepository.ISO_FMT)
    val currentStreak = preferences[Keys.STREAK_DAYS] ?: 0
    // Saves on the same day leave the streak unchanged; a save the day after the last one extends
    // it, and any other gap resets it to 1.
    if (lastDate != today) {
        if (lastDate == yesterday) {
            preferences[Keys.STREAK_DAYS] = currentStreak + 1
            preferences[Keys.LAST_STREAK_DATE] = today
        } else {
            preferences[Keys.STREAK_DAYS] = 1
            preferences[Keys.LAST_STREAK_DATE] = today
        }
    }
}
