/*
 * Composable cancel button of the reset-onboarding dialog; tapping it sets the shared flag to
 * false, which hides the dialog.
 */
package com.torreto.app.ui.screens.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsDismissDialogButton(
    private val showResetOnboardingDialog: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // remember keeps a single click lambda across recompositions. The trailing Unit gives the
        // lambda the () -> Unit type that onClick expects.
        val onClick = remember {
            { showResetOnboardingDialog.value = false; Unit }
        }
        TextButton(
            onClick = onClick,
            content = SettingsContent.cancelLabel,
        )
    }
}
