/*
 * Removes the package's per-app timer override through the repository, then closes the timer
 * dialog by nulling its state.
 */
package com.torreto.app.ui.screens.home

import androidx.compose.runtime.MutableState

import com.torreto.app.core.PreferencesRepository

internal suspend fun clearPerAppTimer(
    prefs: PreferencesRepository,
    packageName: String,
    timerDialogPackage: MutableState<String?>,
) {
    prefs.setPerAppTimer(packageName, null)
    timerDialogPackage.value = null
}
