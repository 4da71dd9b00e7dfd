/*
 * Renders a toggle row for each monitored app, with dividers between rows, and builds each row's
 * switch and tap handlers. Switching an app on or off saves a new copy of the enabled-package set
 * through the repository inside a launched coroutine. Non-pro users at the free limit are sent to
 * the paywall instead. Tapping a row sets the shared dialog-package state, which the timer helpers
 * later null.
 */
package com.torreto.app.ui.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torreto.app.core.AppMonitorState
import com.torreto.app.core.FreeTierLimits.FREE_APP_LIMIT
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.core.TodayStats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun InstalledAppsList(
    installedApps: List<AppMonitorState>,
    scope: CoroutineScope,
    enabledPackages: State<Set<String>>,
    isPro: Boolean,
    installedEnabledCount: Int,
    onNavigateToPaywall: () -> Unit,
    prefs: PreferencesRepository,
    perAppOverrides: State<Map<String, Int>>,
    todayStats: State<TodayStats>,
    timerDialogPackage: MutableState<String?>,
) {
    installedApps.forEachIndexed { i, state ->
        val timerMins = perAppOverrides.value[state.app.packageName] ?: todayStats.value.timerMinutes
        val hasOverride = perAppOverrides.value.containsKey(state.app.packageName)
        // Remembered per row, so the lambda is rebuilt only when a keyed input changes. Adding an
        // already-enabled package or removing an absent one saves an unchanged set.
        val onToggle: (Boolean) -> Unit = remember(scope, enabledPackages, isPro, installedEnabledCount, onNavigateToPaywall, state, prefs) {
            { on: Boolean ->
                scope.launch {
                    val next = enabledPackages.value.toMutableSet()
                    if (on) {
                        // Uses the count passed in, so once it is at or above FREE_APP_LIMIT,
                        // turning on another app saves nothing and opens the paywall.
                        if (!isPro && installedEnabledCount >= FREE_APP_LIMIT) {
                            onNavigateToPaywall()
                            return@launch
                        }
                        next.add(state.app.packageName)
                    } else {
                        next.remove(state.app.packageName)
                    }
                    prefs.setEnabledPackages(next)
                }
            }
        }
        val onTimerClick: () -> Unit = remember(isPro, state, onNavigateToPaywall) {
            {
                if (isPro) timerDialogPackage.value = state.app.packageName
                else onNavigateToPaywall()
            }
        }
        AppToggleRow(
            state = state,
            timerMinutes = timerMins,
            isOverridden = hasOverride,
            onCheckedChange = onToggle,
            onRowClick = onTimerClick,
        )
        // Skips the divider after the last row, so five apps get four dividers.
        if (i < installedApps.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 60.dp),
                thickness = 1.dp,
                color = HAIRLINE,
            )
        }
    }
}
