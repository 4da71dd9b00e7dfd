/*
 * Calls the preferences repository and the usage-baseline helpers directly, without any UI, to pin
 * down the counting rules the service and Home depend on. Each test reseeds storage with
 * resetPrefs, calls the repository methods and then reads the flows back with first(). Dates are
 * seeded relative to today through daysAgo, so the same checks hold on any day the tests run. The
 * baseline test feeds fake daily usage buckets to the shadowed UsageStatsManager and checks both
 * the per-app averages and the sentence built from them.
 */
package com.torreto.app

import android.app.usage.UsageStatsManager
import android.content.Context
import com.torreto.app.TestSupport.context
import com.torreto.app.TestSupport.prefs
import com.torreto.app.core.AppBaseline
import com.torreto.app.core.PreferencesRepository.Keys
import com.torreto.app.core.TimerPreset
import com.torreto.app.core.UsageBaseline
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** The rules J14 and the Home jobs rest on: save counting and streak, today's stats, per-app timers, baseline. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * Gives the ISO date string of n days before today, the same form the date keys hold.
     */
    private fun daysAgo(n: Long) = LocalDate.now().minusDays(n).toString()

    @Test
    fun savesCountTodayAllTimePerAppAndStreak() = runBlocking {
        // The last save was yesterday, so the first save today raises the streak from 4 to 5 and
        // starts today's count again from 0; three saves then give 3 today, 10 + 3 = 13 all-time,
        // and a: 2, b: 1 per package.
        TestSupport.resetPrefs {
            it[Keys.TODAY_DATE] = daysAgo(1)
            it[Keys.TODAY_SAVES] = 5
            it[Keys.STREAK_DAYS] = 4
            it[Keys.ALL_TIME_SAVES] = 10
        }
        prefs.incrementTodaySaves("a")
        prefs.incrementTodaySaves("a")
        prefs.incrementTodaySaves("b")
        assertEquals(3, prefs.todaySaves.first())
        assertEquals(5, prefs.streakDays.first())
        assertEquals(13, prefs.allTimeSaves.first())
        assertEquals(mapOf("a" to 2, "b" to 1), prefs.savesPerPackage.first())

        // A two-day gap breaks the streak, so it restarts at 1 instead of reaching 5, and the call
        // without a package still counts the save.
        TestSupport.resetPrefs { it[Keys.TODAY_DATE] = daysAgo(2); it[Keys.STREAK_DAYS] = 4 }
        prefs.incrementTodaySaves()
        assertEquals(1, prefs.streakDays.first())
        assertEquals(1, prefs.todaySaves.first())
    }

    @Test
    fun todayStatsZeroForStaleDates() = runBlocking {
        fun seed(savesDate: String, streakDate: String) = TestSupport.resetPrefs {
            it[Keys.TODAY_SAVES] = 3
            it[Keys.TODAY_DATE] = savesDate
            it[Keys.STREAK_DAYS] = 4
            it[Keys.LAST_STREAK_DATE] = streakDate
            it[Keys.GLOBAL_TIMER_MINUTES] = 10
        }
        seed(daysAgo(0), daysAgo(0))
        prefs.todayStats.first().let {
            // The 30 minutes saved are 3 saves times the 10-minute global timer.
            assertEquals(listOf(3, 4, 30), listOf(it.savesToday, it.streakDays, it.timeSavedMinutes))
        }
        // A save date of yesterday zeroes today's count, yet a streak last extended yesterday
        // still reads 4; two days back zeroes both.
        seed(daysAgo(1), daysAgo(1))
        prefs.todayStats.first().let { assertEquals(listOf(0, 4), listOf(it.savesToday, it.streakDays)) }
        seed(daysAgo(2), daysAgo(2))
        prefs.todayStats.first().let { assertEquals(listOf(0, 0), listOf(it.savesToday, it.streakDays)) }
    }

    @Test
    fun perAppOverridesSetReplaceClearAndSurviveCorruptJson() = runBlocking {
        TestSupport.resetPrefs()
        prefs.setPerAppTimer("a", 30)
        prefs.setPerAppTimer("b", 45)
        prefs.setPerAppTimer("a", 60)
        assertEquals(mapOf("a" to 60, "b" to 45), prefs.perAppTimerOverrides.first())
        // Passing null removes the entry instead of storing a null value.
        prefs.setPerAppTimer("a", null)
        assertEquals(mapOf("b" to 45), prefs.perAppTimerOverrides.first())

        // Unparseable JSON reads as an empty map, and the next set writes a fresh map over it
        // rather than failing.
        TestSupport.resetPrefs { it[Keys.PER_APP_TIMER_OVERRIDES_JSON] = "{\"a\": 5, broken" }
        assertEquals(emptyMap<String, Int>(), prefs.perAppTimerOverrides.first())
        prefs.setPerAppTimer("c", 20)
        assertEquals(mapOf("c" to 20), prefs.perAppTimerOverrides.first())

        assertEquals(TimerPreset.THIRTY, TimerPreset.fromMinutes(30))
        // 25 matches no preset, so fromMinutes falls back to TEN.
        assertEquals(TimerPreset.TEN, TimerPreset.fromMinutes(25))
    }

    @Test
    fun baselineAveragesPerDayDropsUnderAMinuteAndSorts() {
        TestSupport.installApp("org.example.reader", "Reader")
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val day = TimeUnit.DAYS.toMillis(1)
        // Adds one daily bucket that starts daysBack days ago and ends a day later, holding the
        // given foreground minutes.
        fun add(pkg: String, minutes: Long, daysBack: Long = 2) = shadowOf(usm).addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - daysBack * day)
                .setLastTimeStamp(now - (daysBack - 1) * day).setTotalTimeInForeground(minutes * 60_000).build(),
        )
        // Reader's two recent buckets give 70 + 70 = 140 minutes, which averages to 20 a day over
        // seven days, while the 700 minutes from 30 days back fall outside the window. 315 minutes
        // gives 45 a day, 6 minutes comes to under one a day and is dropped, the unwatched package
        // is ignored, and the result is sorted largest first.
        add("org.example.reader", 70)
        add("org.example.reader", 70, daysBack = 3)
        add("org.example.reader", 700, daysBack = 30)
        add("com.instagram.android", 315)
        add("org.example.rare", 6)
        add("org.example.unwatched", 900)
        val watched = setOf("org.example.reader", "com.instagram.android", "org.example.rare")
        val baselines = UsageBaseline.snapshot(context, watched)
        assertEquals(
            listOf(AppBaseline("com.instagram.android", "Instagram", 45), AppBaseline("org.example.reader", "Reader", 20)),
            baselines,
        )

        val one = "~45 min/day on Instagram"
        val two = "~20 min/day on Reader"
        val third = AppBaseline("x", "X", 5)
        assertNull(UsageBaseline.summaryLine(emptyList()))
        assertEquals(one, UsageBaseline.summaryLine(baselines.take(1)))
        assertEquals("$one and $two", UsageBaseline.summaryLine(baselines))
        // Four baselines yield only three phrases: commas between them and "and" before the last.
        assertEquals(
            "$one, $two, and ~5 min/day on X",
            UsageBaseline.summaryLine(baselines + third + AppBaseline("y", "Y", 1)),
        )
    }
}
