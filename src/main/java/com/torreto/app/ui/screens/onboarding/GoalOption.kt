package com.torreto.app.ui.screens.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One answer of the goal page; equality also compares the icon, not just id.
 */
internal data class GoalOption(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
