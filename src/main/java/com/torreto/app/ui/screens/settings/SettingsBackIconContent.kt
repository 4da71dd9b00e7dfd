/*
 * Composable back button that calls onBack when tapped and draws the shared back icon from
 * SettingsContent.
 */
package com.torreto.app.ui.screens.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsBackIconContent(
    private val onBack: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = SettingsContent.backIcon,
        )
    }
}
