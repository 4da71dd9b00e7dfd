/*
 * Turns each stored preferences snapshot into the notification-countdown flag for a downstream
 * collector.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NotifCountdownCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the key is unset, the flag defaults to true.
        collector.emit(value[PreferencesRepository.Keys.SHOW_NOTIF_COUNTDOWN] ?: true)
    }
}
