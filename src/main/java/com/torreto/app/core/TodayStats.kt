/*
 * Holds today's figures; time saved multiplies saves by timer minutes, so 3 saves at 10 gives 30.
 */
package com.torreto.app.core

data class TodayStats(
    val savesToday: Int,
    val streakDays: Int,
    val timerMinutes: Int,
    val isServiceEnabled: Boolean,
) {
    val timeSavedMinutes: Int get() = savesToday * timerMinutes
}
