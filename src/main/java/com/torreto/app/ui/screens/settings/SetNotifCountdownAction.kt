/*
 * Coroutine block that writes a value fixed by the caller to the notification-countdown
 * preference, rather than flipping the current value.
 */
package com.torreto.app.ui.screens.settings

import com.torreto.app.core.PreferencesRepository
import kotlinx.coroutines.CoroutineScope

internal class SetNotifCountdownAction(
    private val prefs: PreferencesRepository,
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope
    ) {
        prefs.setShowNotifCountdown(value)
    }
}
