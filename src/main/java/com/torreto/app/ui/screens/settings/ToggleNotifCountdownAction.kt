/*
 * Coroutine block that saves the opposite of the notification-countdown value. It reads the
 * Compose State when the block runs, not when it is built.
 */
package com.torreto.app.ui.screens.settings

import androidx.compose.runtime.State
import com.torreto.app.core.PreferencesRepository
import kotlinx.coroutines.CoroutineScope

internal class ToggleNotifCountdownAction(
    private val prefs: PreferencesRepository,
    private val showNotifCountdown: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope
    ) {
        prefs.setShowNotifCountdown(!showNotifCountdown.value)
    }
}
