/*
 * Two fixed RowScope lambdas supply the dialog's button labels, Save in the accent color and
 * Cancel in the secondary text color. They take no parameters, so the label text is the same for
 * every caller.
 */
package com.torreto.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torreto.app.ui.theme.PullBackColors

/**
 * Contents of the per-app timer dialog's Save and Cancel text buttons.
 */
internal object PerAppTimerDialogContent {
    /**
     * Each button's content is held in a val of this object, so every dialog reuses the same
     * lambda instance.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save", color = PullBackColors.accent)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = PullBackColors.textSecondary)
    }
}
