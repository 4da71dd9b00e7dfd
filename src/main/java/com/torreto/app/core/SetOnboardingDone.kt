/*
 * Stores the onboarding-done flag in a preferences edit; passing false clears a previously
 * recorded completion.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys

/** Sets the onboarding-done preference value. */
internal fun setOnboardingDone(
    preferences: MutablePreferences,
    done: Boolean,
) {
    preferences[Keys.ONBOARDING_DONE] = done
}
