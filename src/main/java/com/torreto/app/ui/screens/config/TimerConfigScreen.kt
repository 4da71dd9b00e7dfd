/*
 * Lets the user pick a pull-back timer length in minutes and save it. The state `selected` holds
 * the current minutes: free presets set it directly, while Pro presets and the Custom chip set it
 * only when `isPro` is true and otherwise call `onNavigateToPaywall`. The Custom chip opens
 * `CustomTimerDialog`, which validates typed minutes and hands back a value that replaces
 * `selected`. Nothing is stored until Save, which writes `selected` through
 * `prefs.setGlobalTimerMinutes` in a coroutine and then calls `onBack`. `TimerChip` draws every
 * chip and changes its colors by tier.
 */
package com.torreto.app.ui.screens.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.torreto.app.core.FreeTierLimits
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.core.TimerPreset
import com.torreto.app.ui.theme.PullBackColors

import kotlinx.coroutines.launch

/**
 * Two-tier timer picker. Free presets can be picked by everyone; the longer
 * Pro presets and the Custom option are shown to all users, but for non-Pro
 * users a tap opens the paywall instead. Custom opens an inline dialog.
 *
 * Saving persists the selection and navigates back.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun TimerConfigScreen(
    prefs: PreferencesRepository,
    initialMinutes: Int,
    isPro: Boolean,
    onBack: () -> Unit,
    onNavigateToPaywall: () -> Unit,
) {
    // `remember` has no key, so `initialMinutes` is read only on the first composition. A later
    // change to that argument does not reset the user's pick.
    var selected by remember { mutableIntStateOf(initialMinutes) }
    // Only the Custom chip sets this to true, and only for Pro users. Dismiss and confirm both
    // clear it, which removes the dialog from composition.
    var customDialogOpen by remember { mutableStateOf(false) }
    // This scope is cancelled when the screen leaves composition. Save depends on that order, as
    // noted there.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Pull-back timer") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PullBackColors.bg),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = PullBackColors.bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Pull-back timer",
                style = MaterialTheme.typography.headlineMedium,
                color = PullBackColors.text,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "PullBack will send you back to home after this much time in any selected app.",
                style = MaterialTheme.typography.bodyMedium,
                color = PullBackColors.textSecondary,
            )
            Spacer(Modifier.height(20.dp))

            // Free tier section — always visible.
            Text(
                "Free",
                style = MaterialTheme.typography.labelMedium,
                color = PullBackColors.textSecondary,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Free presets come in the declaration order of `TimerPreset` and need no gate. A
                // chip shows as selected when its minutes equal `selected`.
                TimerPreset.entries.filter { !it.isPro }.forEach { preset ->
                    TimerChip(
                        label = "${preset.minutes} min",
                        selected = selected == preset.minutes,
                        isPro = false,
                        onClick = { selected = preset.minutes },
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // Pro tier section — visible to all (gated by tap).
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Pro",
                    style = MaterialTheme.typography.labelMedium,
                    color = PullBackColors.accent,
                )
                Spacer(Modifier.height(0.dp))
                Text(
                    "  · longer sessions, custom values",
                    style = MaterialTheme.typography.labelSmall,
                    color = PullBackColors.textDim,
                )
            }
            Spacer(Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // `preset.isPro` chooses which presets go in this row, while the screen's `isPro`
                // decides what a tap does. A non-Pro tap leaves `selected` unchanged and opens the
                // paywall. A Pro preset can still look selected if `initialMinutes` already
                // matched it.
                TimerPreset.entries.filter { it.isPro }.forEach { preset ->
                    TimerChip(
                        label = "${preset.minutes} min",
                        selected = selected == preset.minutes,
                        isPro = true,
                        onClick = {
                            if (isPro) selected = preset.minutes
                            else onNavigateToPaywall()
                        },
                    )
                }
                // Custom chip.
                val customSelected = !FreeTierLimits.isFreeTimer(selected) &&
                    TimerPreset.entries.none { it.minutes == selected && it.isPro }
                // `customSelected` is true when `selected` is neither a free timer under
                // `FreeTierLimits.isFreeTimer` nor the minutes of any Pro preset. For example, if
                // no preset uses 45, then 45 from the dialog lights up only this chip.
                TimerChip(
                    label = "Custom…",
                    selected = customSelected,
                    isPro = true,
                    onClick = {
                        if (isPro) customDialogOpen = true else onNavigateToPaywall()
                    },
                )
            }

            Spacer(Modifier.height(32.dp))

            Button(
                onClick = {
                    scope.launch {
                        // `onBack` runs only after this call returns inside the coroutine. Calling
                        // `onBack` first could take the screen out of composition and cancel the
                        // scope before the value is written.
                        prefs.setGlobalTimerMinutes(selected)
                        onBack()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PullBackColors.accent,
                    contentColor = PullBackColors.bg,
                ),
            ) { Text("Save") }
        }

        // When `selected` is a free timer, the dialog opens at 30. Otherwise it opens at the
        // current Pro or custom value. The dialog is composed fresh on each opening, so its text
        // field resets every time.
        if (customDialogOpen) {
            CustomTimerDialog(
                initialMinutes = if (FreeTierLimits.isFreeTimer(selected)) 30 else selected,
                onDismiss = { customDialogOpen = false },
                onConfirm = { minutes ->
                    selected = minutes
                    customDialogOpen = false
                },
            )
        }
    }
}

/**
 * Here `isPro` means the chip's tier, not the user's status. Pro chips use softer selected colors
 * than free ones, and both tiers share the same unselected container.
 */
@Composable
private fun TimerChip(
    label: String,
    selected: Boolean,
    isPro: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = PullBackColors.surface,
            labelColor = if (isPro) PullBackColors.textSecondary else PullBackColors.text,
            selectedContainerColor = if (isPro) PullBackColors.accentSoft else PullBackColors.accent,
            selectedLabelColor = if (isPro) PullBackColors.accent else PullBackColors.bg,
        ),
    )
}

/**
 * The dialog holds its own text state and reports only a parsed, in-range number through
 * `onConfirm`. Cancelling leaves the caller's selection unchanged.
 */
@Composable
private fun CustomTimerDialog(
    initialMinutes: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    var input by remember { mutableStateOf(initialMinutes.toString()) }
    // `parsed` and `isValid` are recomputed on each recomposition from the current text. No
    // separate validation state has to be kept in sync.
    val parsed = input.toIntOrNull()
    // An empty field or "0" parses to null or 0 and fails. Any value from "721" to "999" parses
    // but is out of range. "720" is the largest accepted value.
    val isValid = parsed != null && parsed in 1..720

    // `onDismissRequest` (back press or tap outside) takes the same path as Cancel, so the
    // selection is kept.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Custom timer") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    "Enter minutes between 1 and 720.",
                    style = MaterialTheme.typography.bodySmall,
                    color = PullBackColors.textSecondary,
                )
                Spacer(Modifier.height(12.dp))
                // An empty field is not marked as an error, but OK stays disabled because `parsed`
                // is null. A nonblank value out of range turns the field red.
                OutlinedTextField(
                    value = input,
                    onValueChange = { v ->
                        // Allow digits only; cap at 3 chars (720).
                        input = v.filter { it.isDigit() }.take(3)
                    },
                    isError = input.isNotBlank() && !isValid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = PullBackColors.accent,
                        cursorColor = PullBackColors.accent,
                    ),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (parsed != null) onConfirm(parsed) },
                enabled = isValid,
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        containerColor = PullBackColors.surface,
        titleContentColor = PullBackColors.text,
        textContentColor = PullBackColors.text,
    )
}
