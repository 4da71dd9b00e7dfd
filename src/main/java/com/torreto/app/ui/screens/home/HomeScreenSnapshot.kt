/*
 * Takes a usage baseline snapshot of the given curated installed packages, always passing 7 to
 * UsageBaseline.snapshot.
 */
package com.torreto.app.ui.screens.home

import android.content.Context

import com.torreto.app.core.AppBaseline
import com.torreto.app.core.UsageBaseline

internal suspend fun snapshotUsage(
    context: Context,
    curatedInstalledPackages: Set<String>,
): List<AppBaseline> =
    UsageBaseline.snapshot(context, curatedInstalledPackages, 7)
