/*
 * Coroutine block that saves a chosen service-enabled value to preferences and then starts or
 * stops PullBackService, so the running service matches what was saved.
 */
package com.torreto.app.ui.screens.settings

import android.content.Context
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.service.PullBackService
import kotlinx.coroutines.CoroutineScope

internal class ApplyServiceEnabledAction(
    private val prefs: PreferencesRepository,
    private val newValue: Boolean,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope
    ) {
        prefs.setServiceEnabled(newValue)
        if (newValue) PullBackService.start(context) else PullBackService.stop(context)
    }
}
