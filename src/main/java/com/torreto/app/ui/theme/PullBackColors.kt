/*
 * Defines the app's colors as fixed Compose Color constants in one object, which composables such
 * as the permissions screen read directly rather than through MaterialTheme.
 */
package com.torreto.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's palette: a dark background with light, readable text. Names that match
 * res/values/colors.xml (pullback_bg, pullback_accent, ...) hold the same values.
 */
object PullBackColors {
    val bg = Color(0xFF0E1116)
    val bgSubtle = Color(0xFF141922)
    val surface = Color(0xFF1A202A)
    val surfaceRaised = Color(0xFF222A36)
    val text = Color(0xFFF1F4F8)
    val textSecondary = Color(0xFFB3BDC9)
    val textDim = Color(0xFF7E8998)
    val accent = Color(0xFF29CBB4)
    /**
     * accentSoft, ctaSoft and successSoft repeat the last six hex digits of accent, cta and
     * success but have a smaller leading alpha byte, so they draw as translucent tints of those
     * colors.
     */
    val accentSoft = Color(0x3329CBB4)
    val cta = Color(0xFFFF9F4A)
    val ctaSoft = Color(0x26FF9F4A)
    val success = Color(0xFF4ADE80)
    val successSoft = Color(0x264ADE80)
    val warning = Color(0xFFFBBF24)
    val error = Color(0xFFF87171)
    val border = Color(0xFF2C3542)
    val borderSubtle = Color(0xFF202833)
    val inputBg = Color(0xFF131821)
    val inputBorder = Color(0xFF323C4A)
}
