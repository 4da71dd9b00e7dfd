/*
 * Writes the given package set into a preferences edit, replacing any stored set; an empty set is
 * stored as is.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys

/** Sets the enabled-packages preference value. */
internal fun setEnabledPackages(
    preferences: MutablePreferences,
    packages: Set<String>,
) {
    preferences[Keys.ENABLED_PACKAGES] = packages
}
