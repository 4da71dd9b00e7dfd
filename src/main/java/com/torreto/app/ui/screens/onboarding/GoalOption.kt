package com.torreto.app.ui.screens.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visible only in this file; equality also compares the icon, not just id.
 */
private data class GoalOption(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
