/*
 * Holds composable lambdas shared by the settings screens: the top bar's back arrow and the reset
 * dialog's two button labels. The labels take a RowScope receiver so they can be passed straight
 * in as the content slot of a material3 Button or TextButton.
 */
package com.torreto.app.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import com.torreto.app.ui.theme.PullBackColors

/**
 * Contents shown by the settings content classes: the back arrow and the reset dialog's buttons.
 */
internal object SettingsContent {
    /** The back arrow of the top bar. */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = PullBackColors.text)
    }

    internal val restartLabel: @Composable RowScope.() -> Unit = {
        Text("Restart")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
