/*
 * Lets the user build a watchlist from the apps installed on the device, stored as the enabled
 * package set in PreferencesRepository. On first composition it reads installed applications on
 * the IO dispatcher. It keeps non-system apps plus any package listed in CuratedApps, drops those
 * without a launch intent, and sorts the rest by lowercased label. A search field narrows that
 * list by label or package name, and tapping a row toggles its package in the enabled set, which
 * is written back through prefs.setEnabledPackages. Adding is refused with a snackbar once the set
 * holds FREE_APP_LIMIT packages, while removing has no such check.
 */
package com.torreto.app.ui.screens.customapps

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torreto.app.core.CuratedApps
import com.torreto.app.core.FreeTierLimits.FREE_APP_LIMIT
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.ui.theme.PullBackColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomAppsScreen(
    prefs: PreferencesRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Starts as an empty set until the preferences flow emits, so every row renders as not enabled
    // for that moment; collection pauses while the lifecycle is below STARTED.
    val enabledPackages by prefs.enabledPackages.collectAsStateWithLifecycle(initialValue = emptySet())

    var query by remember { mutableStateOf("") }
    // Stays empty until the effect below finishes, and the empty-list branch further down shows
    // the loading text during that time.
    var allInstalled by remember { mutableStateOf<List<InstalledAppEntry>>(emptyList()) }

    // Keyed on Unit, so the scan runs once each time the screen enters composition; apps installed
    // while it stays open do not appear until it is shown again.
    LaunchedEffect(Unit) {
        allInstalled = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            // Built as a set so each installed package gets a hash lookup, and it is reused both
            // to let curated system apps through the filter and to set isCuratedAlready.
            val curatedPackages = CuratedApps.list.map { it.packageName }.toSet()
            pm.getInstalledApplications(0)
                .asSequence()
                // Drop system packages but keep user-installed and any curated target
                .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 ||
                    curatedPackages.contains(it.packageName) }
                // Skip packages without a launcher entry
                .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
                .map { info ->
                    InstalledAppEntry(
                        packageName = info.packageName,
                        displayName = pm.getApplicationLabel(info).toString(),
                        isCuratedAlready = curatedPackages.contains(info.packageName),
                    )
                }
                .sortedBy { it.displayName.lowercase() }
                .toList()
        }
    }

    // Recomputed only when the query or the loaded list changes. For example, the query "map"
    // keeps an app labelled "Maps" and also one whose package is "com.example.mapviewer", whatever
    // the case of either.
    val filtered = remember(query, allInstalled) {
        if (query.isBlank()) allInstalled
        else allInstalled.filter {
            it.displayName.contains(query, ignoreCase = true) ||
                it.packageName.contains(query, ignoreCase = true)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Watchlist", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("‹", color = PullBackColors.textSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PullBackColors.bg),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = PullBackColors.bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            Text(
                "Tap any installed app to add it to your watchlist. Free tier still caps at 2 apps total - disable a curated one if you're at the cap.",
                color = PullBackColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 12.dp),
            )

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("Search installed apps") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = PullBackColors.text,
                    unfocusedTextColor = PullBackColors.text,
                    focusedContainerColor = PullBackColors.inputBg,
                    unfocusedContainerColor = PullBackColors.inputBg,
                    cursorColor = PullBackColors.accent,
                    focusedBorderColor = PullBackColors.accent,
                    unfocusedBorderColor = PullBackColors.inputBorder,
                ),
            )

            Spacer(Modifier.height(8.dp))

            // An empty result with a blank query is shown as still loading, while a non-blank
            // query with no hits echoes the query back.
            if (filtered.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (query.isBlank()) "Loading installed apps…" else "No matches for \"$query\".",
                        color = PullBackColors.textDim,
                    )
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Keying by package name keeps each row's identity stable as filtering adds
                    // and removes entries around it.
                    items(filtered, key = { it.packageName }) { entry ->
                        val isEnabled = enabledPackages.contains(entry.packageName)
                        AppRow(
                            entry = entry,
                            isEnabled = isEnabled,
                            onClick = {
                                scope.launch {
                                    // Copies the enabledPackages set captured at the last
                                    // recomposition, and isEnabled comes from that same snapshot,
                                    // so the toggle works against what the row showed when tapped.
                                    val updated = enabledPackages.toMutableSet()
                                    // An enabled package is always removable, and removal writes
                                    // the new set without a snackbar.
                                    if (isEnabled) {
                                        updated.remove(entry.packageName)
                                        prefs.setEnabledPackages(updated)
                                    } else if (updated.size >= FREE_APP_LIMIT) {
                                        snackbar.showSnackbar(
                                            "You're at the 2-app cap. Disable one first.",
                                        )
                                    } else {
                                        // The add only happens below the cap, so the written set
                                        // never grows past FREE_APP_LIMIT from this screen.
                                        updated.add(entry.packageName)
                                        prefs.setEnabledPackages(updated)
                                        // Called after setEnabledPackages returns, so the
                                        // confirmation follows the write. showSnackbar suspends
                                        // until the message is dismissed, which keeps this
                                        // coroutine alive for that long.
                                        snackbar.showSnackbar(
                                            "${entry.displayName} added to your watchlist.",
                                        )
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable row: the app label over its package name, tagged when the package comes from
 * CuratedApps, and a check or plus icon for whether it is in the enabled set. The whole padded row
 * is the click target, so taps anywhere on it reach onClick.
 */
@Composable
private fun AppRow(
    entry: InstalledAppEntry,
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over after the icon, which keeps the
        // icon pinned to the row's end even for long labels.
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.displayName, color = PullBackColors.text, style = MaterialTheme.typography.bodyLarge)
            Text(
                entry.packageName + if (entry.isCuratedAlready) " · curated" else "",
                color = PullBackColors.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The icon reflects only the isEnabled flag passed in, so it changes once the preferences
        // flow emits the updated set, not at the moment of the tap.
        if (isEnabled) {
            Icon(Icons.Filled.Check, contentDescription = "Enabled", tint = PullBackColors.accent)
        } else {
            Icon(Icons.Filled.Add, contentDescription = "Add", tint = PullBackColors.textSecondary)
        }
    }
}
