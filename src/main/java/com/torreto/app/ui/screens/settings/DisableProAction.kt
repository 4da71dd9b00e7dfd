/*
 * Coroutine block, launched with a CoroutineScope receiver, that sets the pro flag in preferences
 * to false.
 */
package com.torreto.app.ui.screens.settings

import com.torreto.app.core.PreferencesRepository
import kotlinx.coroutines.CoroutineScope

internal class DisableProAction(
    private val prefs: PreferencesRepository,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope
    ) {
        prefs.setIsPro(false)
    }
}
