/*
 * Holds exactly three fixed plan choices for the paywall package.
 */
package com.torreto.app.ui.screens.paywall

/**
 * Ordinals follow declaration order: Annual 0, Monthly 1, Lifetime 2.
 */
enum class Plan { Annual, Monthly, Lifetime }
