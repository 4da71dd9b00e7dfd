/*
 * Coroutine block that flips the service-enabled value captured at construction, saves the result
 * and starts or stops PullBackService to match it.
 */
package com.torreto.app.ui.screens.settings

import android.content.Context
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.service.PullBackService
import kotlinx.coroutines.CoroutineScope

internal class SetServiceEnabledAction(
    private val isServiceEnabled: Boolean,
    private val prefs: PreferencesRepository,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope
    ) {
        // isServiceEnabled is the state before the click. For example, true gives a target of
        // false, so false is saved and the service is stopped.
        val target = !isServiceEnabled
        prefs.setServiceEnabled(target)
        if (target) PullBackService.start(context) else PullBackService.stop(context)
    }
}
