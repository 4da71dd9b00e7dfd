/*
 * Checks the Home dashboard against stored stats, the watched-app switches with the two-app free
 * cap, and the per-app timer chips. Tests seed preferences through onboarded or by writing
 * straight to the dataStore while the app runs; the screen must follow those writes. Fake usage
 * buckets feed the baseline card, and installApp decides which packages exist. Assertions read
 * either the rendered text or the stored enabled set and overrides.
 */
package com.torreto.app

import android.app.usage.UsageStatsManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import com.torreto.app.TestSupport.context
import com.torreto.app.TestSupport.installApp
import com.torreto.app.TestSupport.launchApp
import com.torreto.app.TestSupport.prefs
import com.torreto.app.TestSupport.waitForText
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.core.PreferencesRepository.Keys
import com.torreto.app.core.dataStore
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** J4 Home dashboard, J5 app switches with the free cap and trimming, J6 per-app timers. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val insta = "com.instagram.android"
    private val youtube = "com.google.android.youtube"
    private val tiktok = "com.zhiliaoapp.musically"
    /**
     * Read on each use from string resources, so the check follows the resource text.
     */
    private val paywallTitle get() = context.getString(R.string.paywall_title)

    /**
     * Writes straight to the dataStore while Home is showing, so each test can check that the
     * screen reacts to stored changes.
     */
    private fun edit(block: (androidx.datastore.preferences.core.MutablePreferences) -> Unit) =
        runBlocking { context.dataStore.edit { block(it) }; Unit }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitGone(text: String) = rule.waitUntil(10_000) { !shown(text) }

    /**
     * One bucket spans a very wide range and holds seven days' worth of minutes, so a seven-day
     * average gives back minutesPerDay; for 60 it stores 420 minutes.
     */
    private fun usage(pkg: String, minutesPerDay: Long) {
        val stats = UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(0)
            .setLastTimeStamp(Long.MAX_VALUE / 2).setTotalTimeInForeground(minutesPerDay * 7 * 60_000).build()
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats)
    }

    private fun enabled() = runBlocking { prefs.enabledPackages.first() }

    @Test
    fun dashboardShowsStoredStatsCardsAndMilestoneOnce() {
        installApp(insta, "Instagram")
        installApp(youtube, "YouTube")
        usage(insta, 60)
        usage(youtube, 30)
        val today = LocalDate.now().format(PreferencesRepository.ISO_FMT)
        TestSupport.onboarded {
            it[Keys.TODAY_SAVES] = 2
            it[Keys.TODAY_DATE] = today
            it[Keys.STREAK_DAYS] = 7
            it[Keys.LAST_STREAK_DATE] = today
            it[Keys.ALL_TIME_SAVES] = 3
            it[Keys.GLOBAL_TIMER_MINUTES] = 30
            it[Keys.SAVES_PER_PACKAGE_JSON] = """{"$insta":2,"$youtube":1}"""
        }
        val first = launchApp()
        rule.waitForText("One week.")
        // The milestone is stored when the dialog shows, before Nice is tapped.
        rule.waitUntil(10_000) { runBlocking { prefs.lastMilestoneShown.first() } == 7 }
        rule.onNodeWithText("Nice").performClick()
        waitGone("One week.")
        // "~1h returned" is 2 saves times the 30-minute timer, ~90 min/day is 60 + 30 from the
        // usage buckets, and the per-app card shows the 2 and 1 saves from the JSON.
        listOf("2", "~1h returned", "7-day streak", "3 all-time", "Last 7 days, you averaged ~90 min/day",
            "PullBack has pulled you out of", "2 times", "1 time").forEach { rule.waitForText(it) }

        // The baseline card goes at 10 all-time saves, the per-app card below 3.
        edit { it[Keys.ALL_TIME_SAVES] = 10 }
        rule.waitForText("10 all-time")
        // At 10 all-time saves the baseline card goes while the per-app card stays.
        waitGone("Before PullBack")
        assertTrue(shown("PullBack has pulled you out of"))
        edit { it[Keys.ALL_TIME_SAVES] = 2 }
        waitGone("PullBack has pulled you out of")

        // The stored milestone keeps the dialog from coming back on the next start.
        first.close()
        launchApp()
        rule.waitForText("7-day streak")
        rule.waitForIdle()
        assertFalse(shown("One week."))
    }

    @Test
    fun freeUserGetsTwoAppsThenPaywall() {
        listOf(insta to "Instagram", youtube to "YouTube", tiktok to "TikTok").forEach { installApp(it.first, it.second) }
        TestSupport.onboarded { it[Keys.ENABLED_PACKAGES] = emptySet() }
        launchApp()
        rule.waitForText("TikTok")
        // The switches in order belong to insta, youtube and tiktok, as the stored sets after each
        // tap show.
        fun toggle(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo().performClick()
        toggle(0)
        rule.waitUntil(10_000) { enabled() == setOf(insta) }
        toggle(1)
        rule.waitUntil(10_000) { enabled() == setOf(insta, youtube) }
        // The 15m chip appears for an enabled app and shows the global timer in use.
        rule.waitForText("15m")
        toggle(2)
        rule.waitForText(paywallTitle)
        rule.waitForIdle()
        // The third switch opens the paywall instead of enabling, so the stored set keeps the
        // first two.
        assertEquals(setOf(insta, youtube), enabled())
    }

    @Test
    fun homeDropsUninstalledAndTrimsFreeUserToTwo() {
        val facebook = "com.facebook.katana"
        // TikTok, one of the default set Home shows before the store answers, is not installed.
        listOf(insta to "Instagram", youtube to "YouTube", facebook to "Facebook").forEach { installApp(it.first, it.second) }
        // Home drops the reddit package because it is not installed and keeps only youtube.
        TestSupport.onboarded { it[Keys.ENABLED_PACKAGES] = setOf(youtube, "com.reddit.frontpage") }
        launchApp()
        rule.waitUntil(10_000) { enabled() == setOf(youtube) }
        // Over the free cap, the first two in the curated order stay.
        edit { it[Keys.ENABLED_PACKAGES] = setOf(facebook, youtube, insta) }
        // Of three stored packages the free user keeps insta and youtube, the first two in the
        // curated order, and facebook is dropped.
        rule.waitUntil(10_000) { enabled() == setOf(insta, youtube) }
    }

    @Test
    fun proUserSetsAndClearsPerAppTimer() {
        installApp(insta, "Instagram")
        TestSupport.onboarded {
            it[Keys.IS_PRO] = true
            it[Keys.ENABLED_PACKAGES] = setOf(insta)
        }
        launchApp()
        rule.waitForText("15m")
        // Tapping the chip opens the timer dialog for that app; 45 min then becomes its override
        // and the chip reads 45m.
        rule.onNodeWithText("15m").performScrollTo().performClick()
        rule.waitForText("Timer for Instagram")
        rule.onNodeWithText("45 min").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { runBlocking { prefs.perAppTimerOverrides.first() } == mapOf(insta to 45) }
        rule.waitForText("45m")
        waitGone("Timer for Instagram")

        rule.onNodeWithText("45m").performScrollTo().performClick()
        rule.waitForText("Use global timer (15 min)")
        // Choosing the global timer removes the override, so the stored map is empty and the chip
        // goes back to 15m.
        rule.onNodeWithText("Use global timer (15 min)").performClick()
        rule.waitUntil(10_000) { runBlocking { prefs.perAppTimerOverrides.first() }.isEmpty() }
        rule.waitForText("15m")
        waitGone("Timer for Instagram")

        // Once free again, the chip leads to the paywall.
        edit { it[Keys.IS_PRO] = false }
        rule.waitForText("PRO")
        // With isPro now false the same chip opens the paywall instead of the dialog.
        rule.onNodeWithText("15m").performScrollTo().performClick()
        rule.waitForText(paywallTitle)
    }
}
