package com.torreto.app.core

/** Combines preference-derived save counts with the timer and service-enabled state. */
internal fun todayStatsCombine(
    pair: Pair<Int, Int>,
    timerMinutes: Int,
    isServiceEnabled: Boolean,
): TodayStats = TodayStats(
    savesToday = pair.first,
    streakDays = pair.second,
    timerMinutes = timerMinutes,
    isServiceEnabled = isServiceEnabled,
)
