/*
 * Builds the onboarding screen that asks for four system permissions: it reads their grant states
 * into one PermissionStates snapshot, shows one card per permission, and opens the matching system
 * settings screen for any that is missing. The snapshot sits in remembered mutable state that
 * readPermissionStates refills when the screen is created, on every ON_RESUME and when the
 * check-again button is tapped, so the cards and the continue button always recompose from the
 * same read. PermissionCard holds no state and only reports taps through onOpenSettings, and
 * startSettings discards any failure to launch a settings activity.
 */
package com.torreto.app.ui.screens.permissions

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.torreto.app.R
import com.torreto.app.ui.theme.PullBackColors

/** Whether each permission the app asks for is granted right now. */
private data class PermissionStates(
    val usageAccess: Boolean,
    val overlay: Boolean,
    val batteryUnrestricted: Boolean,
    val notifications: Boolean,
)

/**
 * Lists the four permissions with their current state and a shortcut to the system screen of each
 * one still missing. The states are read again on every resume, so coming back from Settings
 * updates them. [onAllDone] can only be reached once usage access and the overlay are granted;
 * battery optimisation and notifications stay optional.
 */
@Composable
fun PermissionsScreen(onAllDone: () -> Unit) {
    val context = LocalContext.current
    /**
     * The first read fills the first frame without waiting for a lifecycle event, and remember
     * keeps the snapshot across recompositions.
     */
    var states by remember { mutableStateOf(readPermissionStates(context)) }

    // The user grants permissions in other apps, so returning here is the moment to look again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // mutableStateOf compares with structural equality by default, so an equal
        // PermissionStates, for example after returning from Settings without changing anything,
        // causes no recomposition.
        states = readPermissionStates(context)
    }

    /**
     * The package: data URI is given to the overlay and battery actions so they refer to this app
     * specifically.
     */
    val packageUri = Uri.parse("package:${context.packageName}")

    Scaffold(containerColor = PullBackColors.bg) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.onboarding_permissions_title),
                style = MaterialTheme.typography.headlineMedium,
                color = PullBackColors.text,
            )

            // This intent carries no package, so it opens the system's usage access screen as a
            // whole.
            PermissionCard(
                title = stringResource(R.string.perm_usage_title),
                body = stringResource(R.string.perm_usage_body),
                granted = states.usageAccess,
                onOpenSettings = {
                    context.startSettings(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                },
            )
            PermissionCard(
                title = stringResource(R.string.perm_overlay_title),
                body = stringResource(R.string.perm_overlay_body),
                granted = states.overlay,
                onOpenSettings = {
                    context.startSettings(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri),
                    )
                },
            )
            PermissionCard(
                title = stringResource(R.string.perm_battery_title),
                body = stringResource(R.string.perm_battery_body),
                granted = states.batteryUnrestricted,
                onOpenSettings = {
                    context.startSettings(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri),
                    )
                },
            )
            // The notification settings action identifies the app through the EXTRA_APP_PACKAGE
            // extra instead of a data URI.
            PermissionCard(
                title = stringResource(R.string.perm_notifications_title),
                body = stringResource(R.string.perm_notifications_body),
                granted = states.notifications,
                onOpenSettings = {
                    context.startSettings(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                },
            )

            // Runs the same read as the resume handler, on demand, without leaving the screen.
            TextButton(
                onClick = { states = readPermissionStates(context) },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(stringResource(R.string.perm_check_again), color = PullBackColors.accent)
            }

            // Only the two required states gate this; for example usageAccess true, overlay true,
            // batteryUnrestricted false and notifications false still enables the button.
            Button(
                onClick = onAllDone,
                enabled = states.usageAccess && states.overlay,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PullBackColors.accent,
                    contentColor = PullBackColors.bg,
                ),
            ) { Text(stringResource(R.string.onboarding_continue)) }
        }
    }
}

/**
 * Draws one permission as a card: the title and its state label share a row, the explanation sits
 * below, and a settings shortcut is added only while the permission is missing.
 */
@Composable
private fun PermissionCard(
    title: String,
    body: String,
    granted: Boolean,
    onOpenSettings: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = PullBackColors.surface),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) keeps the state at the trailing edge however long the title is.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = PullBackColors.text,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (granted) "Granted" else "Not granted",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (granted) PullBackColors.success else PullBackColors.textDim,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
                color = PullBackColors.textSecondary,
            )
            // Once a permission is granted the shortcut is not composed at all, so the card shows
            // only its state and explanation.
            if (!granted) {
                TextButton(onClick = onOpenSettings) {
                    Text(stringResource(R.string.perm_open_settings), color = PullBackColors.accent)
                }
            }
        }
    }
}

/** Some devices ship without one or another of these settings screens; then nothing happens. */
private fun Context.startSettings(intent: Intent) {
    // The Result from runCatching is dropped, so any exception from startActivity is neither
    // rethrown nor logged.
    runCatching { startActivity(intent) }
}

/**
 * Reads all four states from the system; cheap enough to call on every resume. A missing system
 * service counts as not granted.
 */
private fun readPermissionStates(context: Context): PermissionStates {
    val packageName = context.packageName
    val appOps = context.getSystemService(AppOpsManager::class.java)
    // From Android Q onward the usage-stats op is checked with unsafeCheckOpNoThrow, and below
    // that with the deprecated checkOpNoThrow, using the same op, uid and package; a null
    // AppOpsManager leaves usageMode null.
    val usageMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        appOps?.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
    } else {
        @Suppress("DEPRECATION")
        appOps?.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
    }
    val power = context.getSystemService(PowerManager::class.java)
    val notifications = context.getSystemService(NotificationManager::class.java)
    // A null usageMode, or any mode other than MODE_ALLOWED such as MODE_IGNORED or MODE_DEFAULT,
    // gives false; the == true comparisons likewise turn a missing PowerManager or
    // NotificationManager into false.
    return PermissionStates(
        usageAccess = usageMode == AppOpsManager.MODE_ALLOWED,
        overlay = Settings.canDrawOverlays(context),
        batteryUnrestricted = power?.isIgnoringBatteryOptimizations(packageName) == true,
        notifications = notifications?.areNotificationsEnabled() == true,
    )
}
