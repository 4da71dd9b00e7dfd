/*
 * Composable that launches a ResetOnboardingAction in the given scope from each click of the
 * confirm button, so the preference write runs as a coroutine outside the click handler.
 */
package com.torreto.app.ui.screens.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torreto.app.core.PreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the reset-onboarding dialog: clears `onboardingDone`, closes the dialog
 * and navigates back.
 */
internal class SettingsResetOnboardingContent(
    private val scope: CoroutineScope,
    private val prefs: PreferencesRepository,
    private val onBack: () -> Unit,
    private val showResetOnboardingDialog: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // The lambda is rebuilt only when scope, prefs or onBack change. Each click starts a new
        // coroutine with a new action, and the trailing Unit discards the Job that launch returns.
        val onClick = remember(scope, prefs, onBack) {
            { scope.launch(block = ResetOnboardingAction(prefs, onBack, showResetOnboardingDialog)); Unit }
        }
        TextButton(
            onClick = onClick,
            content = SettingsContent.restartLabel,
        )
    }
}
