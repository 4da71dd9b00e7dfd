/*
 * Stores whether the countdown notification should show, overwriting the prior flag in the
 * preferences edit.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys

/** Sets the show-countdown-notification preference value. */
internal fun setShowNotifCountdown(
    preferences: MutablePreferences,
    show: Boolean,
) {
    preferences[Keys.SHOW_NOTIF_COUNTDOWN] = show
}
