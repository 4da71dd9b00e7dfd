/*
 * Stores the given minute count as the global timer value in a preferences edit, with no range
 * check applied.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys

/** Sets the global timer-minutes preference value. */
internal fun setGlobalTimerMinutes(
    preferences: MutablePreferences,
    minutes: Int,
) {
    preferences[Keys.GLOBAL_TIMER_MINUTES] = minutes
}
