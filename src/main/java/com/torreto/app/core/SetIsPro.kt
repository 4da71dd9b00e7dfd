package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys

/** Sets the Pro flag preference value. */
internal fun setIsPro(
    preferences: MutablePreferences,
    isPro: Boolean,
) {
    // Overwrites the flag unconditionally; nothing prior is read or compared first.
    preferences[Keys.IS_PRO] = isPro
}
