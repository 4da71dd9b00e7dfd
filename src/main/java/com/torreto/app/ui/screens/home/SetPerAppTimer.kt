/*
 * Saves the package's timer override in minutes, then closes the dialog by nulling its state; a
 * save that throws leaves the dialog open.
 */
package com.torreto.app.ui.screens.home

import androidx.compose.runtime.MutableState

import com.torreto.app.core.PreferencesRepository

internal suspend fun setPerAppTimer(
    prefs: PreferencesRepository,
    packageName: String,
    minutes: Int,
    timerDialogPackage: MutableState<String?>,
) {
    prefs.setPerAppTimer(packageName, minutes)
    timerDialogPackage.value = null
}
