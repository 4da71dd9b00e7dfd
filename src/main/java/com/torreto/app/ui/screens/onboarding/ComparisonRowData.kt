package com.torreto.app.ui.screens.onboarding

/**
 * One row of the comparison card; data class equality compares all five fields.
 */
internal data class ComparisonRowData(
    val name: String,
    val reminders: String,
    val preLaunch: String,
    val midSession: String,
    val isUs: Boolean,
)
