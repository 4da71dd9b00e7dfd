package com.torreto.app.ui.screens.onboarding

/**
 * Visible only in this file; data class equality compares all five fields.
 */
private data class ComparisonRowData(
    val name: String,
    val reminders: String,
    val preLaunch: String,
    val midSession: String,
    val isUs: Boolean,
)
