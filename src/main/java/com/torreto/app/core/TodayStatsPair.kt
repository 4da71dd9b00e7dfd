package com.torreto.app.core

import java.time.LocalDate

/** Today's save count and current streak; each drops to 0 when its stored date is stale. */
internal fun todayStatsPair(
    savesToday: Int,
    savesDate: String,
    streakDays: Int,
    streakDate: String,
): Pair<Int, Int> {
    val today = LocalDate.now().format(PreferencesRepository.ISO_FMT)
    val effectiveSaves = if (savesDate == today) savesToday else 0
    // A streak dated yesterday stays live until today's first save. Anything older resets to 0.
    val effectiveStreak = if (streakDate == today || streakDate == LocalDate.now().minusDays(1).format(PreferencesRepository.ISO_FMT)) {
        streakDays
    } else {
        0
    }
    return effectiveSaves to effectiveStreak
}
