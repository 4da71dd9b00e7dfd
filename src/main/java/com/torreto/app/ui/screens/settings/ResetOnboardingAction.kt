/*
 * Coroutine block run by the reset-onboarding confirm button. It marks onboarding as not done,
 * then hides the dialog, then calls onBack.
 */
package com.torreto.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.torreto.app.core.PreferencesRepository
import kotlinx.coroutines.CoroutineScope

internal class ResetOnboardingAction(
    private val prefs: PreferencesRepository,
    private val onBack: () -> Unit,
    private val showResetOnboardingDialog: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope
    ) {
        prefs.setOnboardingDone(false)
        // This is the same MutableState the dialog reads, so it must be cleared here or the dialog
        // stays open after navigating away.
        showResetOnboardingDialog.value = false
        onBack()
    }
}
