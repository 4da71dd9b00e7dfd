/*
 * Stores the service-enabled flag in a preferences edit, overwriting whatever value the key held
 * before.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys

/** Sets the service-enabled preference value. */
internal fun setServiceEnabled(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[Keys.SERVICE_ENABLED] = enabled
}
