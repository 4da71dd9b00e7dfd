/*
 * Shows a modal picker for one app's timer and holds the chosen minutes in local state until Save
 * passes them to onSave. Cancel, a back press and an outside tap all go to onDismiss, and the
 * use-global button calls onUseGlobal without consulting the pick. None of the callbacks hides the
 * dialog itself; it stays up until the caller stops composing it.
 */
package com.torreto.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torreto.app.core.TimerPreset
import com.torreto.app.ui.theme.PullBackColors

/**
 * Picks one app's own timer from the [TimerPreset] minutes, or sends it back to the global timer.
 * Save and Cancel show the shared button contents of [PerAppTimerDialogContent].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PerAppTimerDialog(
    appName: String,
    currentValue: Int,
    globalDefault: Int,
    isUsingGlobal: Boolean,
    onDismiss: () -> Unit,
    onUseGlobal: () -> Unit,
    onSave: (Int) -> Unit,
) {
    // remember has no key, so currentValue seeds the pick only on first composition, and later
    // changes to it are ignored while the dialog stays shown. A currentValue that matches no
    // preset leaves every chip unselected, yet Save still returns it unchanged.
    var selected by remember { mutableIntStateOf(currentValue) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Timer for $appName", color = PullBackColors.text) },
        text = {
            Column {
                // With isUsingGlobal false and globalDefault 15, this reads: Own timer. The global
                // one is 15 min.
                Text(
                    if (isUsingGlobal) "Uses the global timer ($globalDefault min)." else "Own timer. The global one is $globalDefault min.",
                    style = MaterialTheme.typography.bodySmall,
                    color = PullBackColors.textSecondary,
                )
                Spacer(Modifier.height(12.dp))
                // FlowRow wraps chips onto further lines when they do not fit the dialog width,
                // with 8 dp between chips in both directions.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // All presets are listed, isPro ones included; no free-tier check happens
                    // here, so onSave may receive any preset's minutes.
                    TimerPreset.entries.forEach { preset ->
                        FilterChip(
                            selected = selected == preset.minutes,
                            onClick = { selected = preset.minutes },
                            label = { Text("${preset.minutes} min") },
                            colors = FilterChipDefaults.filterChipColors(
                                labelColor = PullBackColors.text,
                                selectedContainerColor = PullBackColors.accent,
                                selectedLabelColor = PullBackColors.bg,
                            ),
                        )
                    }
                }
                // Only an app with its own timer can go back to the global one.
                if (!isUsingGlobal) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onUseGlobal) {
                        Text("Use global timer ($globalDefault min)", color = PullBackColors.accent)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(selected) }, content = PerAppTimerDialogContent.saveLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = PerAppTimerDialogContent.cancelLabel)
        },
        containerColor = PullBackColors.surfaceRaised,
    )
}
