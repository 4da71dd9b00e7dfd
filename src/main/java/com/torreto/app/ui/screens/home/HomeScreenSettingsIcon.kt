/*
 * Draws a settings gear button, tinted with the theme's secondary text color, that calls the
 * supplied navigation callback when tapped. Its RowScope receiver means it can only be called from
 * inside a Row.
 */
package com.torreto.app.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.torreto.app.ui.theme.PullBackColors

@Composable
private fun RowScope.SettingsIcon(onNavigateToSettings: () -> Unit) {
    IconButton(onClick = onNavigateToSettings) {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = "Settings",
            tint = PullBackColors.textSecondary,
        )
    }
}
