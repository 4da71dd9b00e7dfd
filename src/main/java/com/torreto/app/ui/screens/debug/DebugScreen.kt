/*
 * Builds label/value lines from two stored settings and, when a service instance exists, from its
 * monitor's debug fields, then lays them out in a scrolling column. A coroutine bumps a clock
 * state each second, and the recomposition that follows looks the service up again and re-reads
 * the monitor. The settings flows start at an empty set and 15 min and update once stored values
 * arrive. With no service, only the first three lines appear.
 */
package com.torreto.app.ui.screens.debug

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.service.PullBackService
import com.torreto.app.ui.theme.PullBackColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Live view of the monitoring service, for "why didn't PullBack fire?": whether it runs, what its
 * UsageMonitor sees, and the stored settings it works from. Refreshed about once a second.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugScreen(
    prefs: PreferencesRepository,
    onBack: () -> Unit,
) {
    val enabledPackages by prefs.enabledPackages.collectAsStateWithLifecycle(initialValue = emptySet())
    val timerMinutes by prefs.globalTimerMinutes.collectAsStateWithLifecycle(initialValue = 15)
    // The monitor's fields are plain values, not Compose state, so a clock tick makes the screen
    // read them again.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once and runs until the screen leaves composition, which
    // cancels it inside delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // Keyed on the clock, so each tick looks the service up again, even while it is not running.
    val service = remember(now) { PullBackService.current() }
    val monitor = service?.debugMonitor()
    // Built once and reused on each tick; it formats in the device time zone on a 24-hour clock,
    // e.g. 14:05:09.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }

    val lines = buildList {
        add("Service" to if (service != null) "running" else "not running")
        // Sorted so the order stays stable between ticks. An empty set joins to an empty string,
        // which ifEmpty turns into none.
        add("Watched apps" to enabledPackages.sorted().joinToString(", ").ifEmpty { "none" })
        add("Global timer" to "$timerMinutes min")
        if (monitor != null) {
            add("Foreground" to (monitor.currentForegroundPackageDebug ?: "none"))
            // Integer division floors the gap, so a start 12,999 ms before now shows 12s ago.
            // Because now advances only once per tick, the figure can trail the real age by up to
            // a second.
            add("Session start" to (monitor.currentSessionStartDebug?.let { "${timeFormat.format(Date(it))} (${(now - it) / 1000}s ago)" } ?: "none"))
            // Milliseconds floor to whole seconds, so 59,900 ms shows 59s; entries appear in the
            // map's iteration order.
            add("Used" to monitor.accumulatedMsDebug.entries.joinToString(", ") { "${it.key}: ${it.value / 1000}s" }.ifEmpty { "none" })
            add("Taps" to monitor.tapCountsDebug.entries.joinToString(", ") { "${it.key}: ${it.value}" }.ifEmpty { "none" })
            add("Last state" to (monitor.lastState?.let { "${it.displayName}: ${it.remainingSeconds}s left of ${it.timerMinutes} min" } ?: "none"))
            // Joined with newlines, so all recent events render as one multi-line value under a
            // single label.
            add("Recent events" to monitor.recentEventsDebug.joinToString("\n") { "${timeFormat.format(Date(it.timestampMs))} ${it.type} ${it.packageName}" }.ifEmpty { "none" })
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Debug", color = PullBackColors.text) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = PullBackColors.text)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PullBackColors.bg),
            )
        },
        containerColor = PullBackColors.bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            // Each Pair is destructured into label and value, shown as a dim label over its value
            // with 12 dp after it.
            lines.forEach { (label, value) ->
                Text(label, style = MaterialTheme.typography.labelMedium, color = PullBackColors.textDim)
                Text(value, style = MaterialTheme.typography.bodyMedium, color = PullBackColors.text)
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
