/*
 * Draws the settings screen as a scrolling column inside a Scaffold and turns each tap into one of
 * three things: a navigation callback supplied by the caller, an activity started through the
 * local Context, or a preference write launched on a coroutine scope tied to this composition. The
 * service and Pro flags arrive as parameters, while the notification-countdown flag is collected
 * from the repository's flow. Switches and the Pro section change only when those sources report
 * new values, not when they are tapped. SettingRow gives the navigation-style rows the same
 * padding, title and subtitle layout, and trailing arrow.
 */
package com.torreto.app.ui.screens.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torreto.app.R
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.ui.theme.PullBackColors
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    prefs: PreferencesRepository,
    isServiceEnabled: Boolean,
    isPro: Boolean,
    onBack: () -> Unit,
    onNavigateToPermissions: () -> Unit,
    onNavigateToBugReport: () -> Unit,
    onNavigateToFeatureRequest: () -> Unit,
    onNavigateToDebug: () -> Unit,
    onNavigateToPaywall: () -> Unit,
) {
    // Used to start the share chooser and the privacy page, so both are launched from whatever
    // Context hosts this composition.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when SettingsScreen leaves composition, so
    // any write still suspended at that moment does not finish.
    val scope = rememberCoroutineScope()
    // Held with remember, so it survives recomposition but starts again as false whenever the
    // screen is composed afresh.
    var showResetOnboardingDialog by remember { mutableStateOf(false) }
    // Shows true until the flow first emits, and collection pauses while the lifecycle is below
    // STARTED, so the switch can briefly render checked before the stored value arrives.
    val showNotifCountdown by prefs.showNotifCountdown.collectAsStateWithLifecycle(true)

    // The content lambda receives the app bar's insets as padding, and the column must apply it
    // first or its top rows would be drawn under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The bar's container colour is set to PullBackColors.bg, so the icon is
                        // tinted explicitly to stay visible against it.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = PullBackColors.text)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PullBackColors.bg),
            )
        },
        containerColor = PullBackColors.bg,
    ) { padding ->
        Column(modifier = Modifier
            .padding(padding)
            .verticalScroll(rememberScrollState())) {

            // Master service toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The whole row passes the current isServiceEnabled and lets
                        // SetServiceEnabledAction pick the new state. The Switch below passes the
                        // explicit target value instead, so the two entry points launch different
                        // actions.
                        scope.launch(block = SetServiceEnabledAction(isServiceEnabled, prefs, context))
                    }
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text every bit of width the Switch doesn't use, which keeps
                // the Switch pinned to the row's end at its natural size.
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.settings_master_toggle),
                        color = PullBackColors.text, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = stringResource(R.string.settings_master_toggle_subtitle),
                        color = PullBackColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // checked mirrors the isServiceEnabled parameter and nothing local, so a tap only
                // launches the action. For example, with isServiceEnabled false a tap passes
                // enabled = true to ApplyServiceEnabledAction, and the thumb stays off until the
                // caller recomposes with true.
                Switch(
                    checked = isServiceEnabled,
                    onCheckedChange = { enabled ->
                        scope.launch(block = ApplyServiceEnabledAction(prefs, enabled, context))
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = PullBackColors.bg,
                        checkedTrackColor = PullBackColors.accent,
                        checkedBorderColor = PullBackColors.accent,
                        uncheckedThumbColor = PullBackColors.textSecondary,
                        uncheckedTrackColor = PullBackColors.bg,
                        uncheckedBorderColor = PullBackColors.textSecondary,
                    ),
                )
            }

            HorizontalDivider(color = PullBackColors.border)

            // PullBack Pro section: shows status if already Pro,
            // shows paywall entry if free.
            if (isPro) {
                // onClick is an empty lambda, so the row still shows the click ripple and arrow
                // but does nothing when tapped.
                SettingRow(
                    title = "PullBack Pro · Active",
                    onClick = {},
                    subtitle = "All Pro features unlocked. Manage in Google Play (V1.1).",
                )
                HorizontalDivider(color = PullBackColors.border)
                // DisableProAction only receives prefs, and this branch swaps to the paywall row
                // only after the caller passes isPro = false.
                SettingRow(
                    title = "Revert to free (debug)",
                    onClick = {
                        scope.launch(block = DisableProAction(prefs))
                    },
                    subtitle = "Drop Pro entitlement on this device. Use to test free-tier gates.",
                )
            } else {
                // Free users reach the paywall only through the caller's onNavigateToPaywall; this
                // screen holds no purchase logic.
                SettingRow(
                    title = "PullBack Pro",
                    onClick = onNavigateToPaywall,
                    subtitle = "Unlimited apps, per-app timers, longer sessions, 7-day free trial.",
                )
            }

            HorizontalDivider(color = PullBackColors.border)

            // Lets the user share PullBack via the system share sheet.
            SettingRow(
                title = "Share PullBack",
                onClick = {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        // ACTION_SEND with type text/plain and EXTRA_TEXT is the standard shape
                        // for sharing a plain string. Wrapping it in createChooser shows the
                        // system picker on every tap instead of letting a remembered default app
                        // handle it.
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "I'm using PullBack to stop doomscrolling. It auto-closes Instagram/TikTok/etc after a timer. Try it: https://site.example",
                        )
                    }
                    context.startActivity(
                        Intent.createChooser(shareIntent, "Share PullBack")
                    )
                },
                subtitle = "Each friend who installs gets you 24 hours of Pro on us.",
            )

            HorizontalDivider(color = PullBackColors.border)

            // Positional form of SettingRow: title, then onClick. The subtitle is left at null, so
            // this row has a single line of text.
            SettingRow(stringResource(R.string.settings_permissions), onNavigateToPermissions)
            HorizontalDivider(color = PullBackColors.border)
            // The third positional argument is the subtitle, so the bug and feature rows render
            // two lines.
            SettingRow(stringResource(R.string.settings_report_bug), onNavigateToBugReport, stringResource(R.string.settings_report_bug_subtitle))
            HorizontalDivider(color = PullBackColors.border)
            SettingRow(stringResource(R.string.settings_request_feature), onNavigateToFeatureRequest, stringResource(R.string.settings_request_feature_subtitle))
            HorizontalDivider(color = PullBackColors.border)

            // About and the science citations.
            Column(modifier = Modifier.padding(24.dp)) {
                // The About block has no click handlers and only stacks resource strings, with
                // Spacer heights setting the gaps between headings, body text and citations.
                Text(stringResource(R.string.settings_about), color = PullBackColors.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.settings_about_blurb),
                    color = PullBackColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(20.dp))
                Text(stringResource(R.string.settings_about_science_title), color = PullBackColors.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.settings_about_science_intro),
                    color = PullBackColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // Citations and footer use textDim with bodySmall so they read as secondary to the
                // intro paragraph above them.
                Text(stringResource(R.string.settings_about_science_cite1), color = PullBackColors.textDim, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.settings_about_science_cite2), color = PullBackColors.textDim, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.settings_about_science_footer), color = PullBackColors.textDim, style = MaterialTheme.typography.bodySmall)
            }

            HorizontalDivider(color = PullBackColors.border)

            // Notification countdown toggle.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Writes the negation of the collected value. If the flow hasn't emitted
                        // yet, that value is the initial true, so the first tap writes false
                        // whatever is actually stored.
                        scope.launch {
                            prefs.setShowNotifCountdown(!showNotifCountdown)
                        }
                    }
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same weighted layout as the master toggle row, so the Switch keeps its place at
                // the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Show countdown in status bar",
                        color = PullBackColors.text, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = "PullBack notification shows live time-left while you're in a watched app.",
                        color = PullBackColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Unlike the row click, the Switch writes the explicit target it is given. Both
                // paths agree once showNotifCountdown holds the stored value.
                Switch(
                    checked = showNotifCountdown,
                    onCheckedChange = { enabled ->
                        scope.launch {
                            prefs.setShowNotifCountdown(enabled)
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = PullBackColors.bg,
                        checkedTrackColor = PullBackColors.accent,
                        checkedBorderColor = PullBackColors.accent,
                        uncheckedThumbColor = PullBackColors.textSecondary,
                        uncheckedTrackColor = PullBackColors.bg,
                        uncheckedBorderColor = PullBackColors.textSecondary,
                    ),
                )
            }

            HorizontalDivider(color = PullBackColors.border)

            SettingRow(
                title = "Debug",
                onClick = onNavigateToDebug,
                subtitle = "Live service status, foreground detection, recent events. For 'why didn't PullBack fire?'",
            )

            HorizontalDivider(color = PullBackColors.border)

            // Tapping only raises the dialog flag; no preference changes until Restart is
            // confirmed.
            SettingRow(
                title = "Restart onboarding",
                onClick = { showResetOnboardingDialog = true },
                subtitle = "Walk through the intro flow again. Settings stay intact.",
            )

            HorizontalDivider(color = PullBackColors.border)

            // ACTION_VIEW with an https Uri hands the page to whichever installed app resolves web
            // links, leaving this app's task.
            SettingRow(stringResource(R.string.settings_privacy), {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/privacy")))
            })
            HorizontalDivider(color = PullBackColors.border)
            Column(modifier = Modifier.padding(24.dp)) {
                // stringResource fills the resource's format placeholder with the literal passed
                // here, so the shown version comes from this call site.
                Text(
                    text = stringResource(R.string.settings_version, "1.0.0"),
                    color = PullBackColors.textDim,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Declared inside the Scaffold content but outside the scrolling Column, so the dialog
        // doesn't move with the scroll and appears whenever the flag is true.
        if (showResetOnboardingDialog) {
            // Tapping outside or pressing back only clears the flag, the same as Cancel, so the
            // onboarding preference is left untouched.
            AlertDialog(
                onDismissRequest = { showResetOnboardingDialog = false },
                title = { Text("Restart onboarding?") },
                text = { Text("The intro flow will run again. Your existing settings stay as they are.") },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // All three steps run in one coroutine, so the dialog closes and
                            // onBack fires only after setOnboardingDone returns. Calling
                            // onBack first would leave the screen and cancel the scope before the
                            // write ran.
                            prefs.setOnboardingDone(false)
                            showResetOnboardingDialog = false
                            onBack()
                        }
                    }) { Text("Restart") }
                },
                dismissButton = {
                    TextButton(onClick = { showResetOnboardingDialog = false }) { Text("Cancel") }
                },
                containerColor = PullBackColors.surfaceRaised,
            )
        }
    }
}

/**
 * Shared row for navigation-style entries. The whole row is the click target, and the trailing
 * arrow is drawn whether or not onClick does anything.
 */
@Composable
private fun SettingRow(title: String, onClick: () -> Unit, subtitle: String? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = PullBackColors.text, style = MaterialTheme.typography.bodyLarge)
            // A null subtitle omits the second Text entirely rather than drawing an empty one, so
            // single-line rows are shorter.
            if (subtitle != null) {
                Text(subtitle, color = PullBackColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // contentDescription is null, which marks the arrow as decorative so screen readers skip
        // it and read only the row's text.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = PullBackColors.textSecondary,
        )
    }
}
