/*
 * Stores the given day number as the last milestone shown, overwriting the previous value in the
 * preferences edit.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys

/** Sets the last-milestone-shown preference value. */
internal fun setLastMilestoneShown(
    preferences: MutablePreferences,
    day: Int,
) {
    preferences[Keys.LAST_MILESTONE_SHOWN] = day
}
