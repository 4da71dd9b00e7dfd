/*
 * Immutable record of an installed app: package name, display name, already-curated flag; equality
 * compares all three.
 */
package com.torreto.app.ui.screens.customapps

internal data class InstalledAppEntry(
    val packageName: String,
    val displayName: String,
    val isCuratedAlready: Boolean,
)
