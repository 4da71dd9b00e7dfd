/*
 * Drives the settings and debug screens under Robolectric with the Compose test rule. Each test
 * checks an action's effect in three places: the stored preferences, the shadow application's
 * queues of started and stopped services and activities, and the text on screen. Every test first
 * calls openSettings, which seeds the preference store, launches the main activity and navigates
 * to settings. Clicks update preferences and services asynchronously, so checks poll with a ten
 * second limit instead of asserting at once.
 */
package com.torreto.app

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.MutablePreferences
import androidx.test.core.app.ActivityScenario
import com.torreto.app.TestSupport.context
import com.torreto.app.TestSupport.launchApp
import com.torreto.app.TestSupport.prefs
import com.torreto.app.TestSupport.waitForText
import com.torreto.app.core.PreferencesRepository.Keys
import com.torreto.app.service.PullBackService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

/** J10 (Settings) and J13 (Debug screen). */
@RunWith(RobolectricTestRunner::class)
class SettingsDebugTest {
    /**
     * An empty rule hosts no content of its own and attaches to whatever activity launchApp
     * starts.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Shadow of the application, read for the queues of started and stopped services and started
     * activities.
     */
    private val app get() = shadowOf(context as Application)

    /**
     * The caller gets a scenario already on settings: wait for home text, tap the settings icon,
     * then wait for a row found only on settings.
     */
    private fun openSettings(seed: (MutablePreferences) -> Unit): ActivityScenario<MainActivity> {
        TestSupport.onboarded(seed)
        val scenario = launchApp()
        rule.waitForText("Pull-back timer")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("Restart onboarding")
        return scenario
    }

    /**
     * Re-reads the flow's first emission on every poll until it equals the expected value, and
     * fails after ten seconds.
     */
    private fun <T> awaitStored(flow: Flow<T>, value: T) = rule.waitUntil(10_000) { runBlocking { flow.first() } == value }

    /**
     * Scrolling first lets rows below the visible area be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun masterSwitchAndRowStoreFlagAndToggleService() {
        // The service starts enabled, so the first switch click turns it off.
        openSettings { it[Keys.SERVICE_ENABLED] = true }
        // Drops service starts recorded during launch, so the later started-service check sees
        // only the one caused by the row click.
        app.clearStartedServices()
        // The first toggleable node is the master switch.
        rule.onAllNodes(isToggleable())[0].performClick()
        awaitStored(prefs.serviceEnabled, false)
        rule.waitUntil(10_000) { app.nextStoppedService?.component?.className == PullBackService::class.java.name }
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        // Clicking the row's label instead of the switch must also restore the flag and start the
        // service.
        click(context.getString(R.string.settings_master_toggle))
        awaitStored(prefs.serviceEnabled, true)
        rule.waitUntil(10_000) { app.nextStartedService?.component?.className == PullBackService::class.java.name }
    }

    @Test
    fun settingsRowsActAndRestartOnboardingReturnsToIntro() {
        // Pro is on so the debug revert row is shown, and the countdown flag is off so the second
        // switch starts off.
        val scenario = openSettings { it[Keys.IS_PRO] = true; it[Keys.SHOW_NOTIF_COUNTDOWN] = false }
        // performScrollTo fails when no node matches, so this checks the formatted version row
        // exists.
        rule.onNodeWithText(context.getString(R.string.settings_version, "1.0.0")).performScrollTo()

        click("Revert to free (debug)")
        awaitStored(prefs.isPro, false)
        rule.waitForText("PullBack Pro")

        click("Share PullBack")
        // Waits until an activity is queued and then pops it, so each click's intent is checked on
        // its own.
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)

        click(context.getString(R.string.settings_privacy))
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://site.example/privacy", view.dataString)

        // Index 1 is the countdown switch, which must be off as seeded before the click turns it
        // on.
        rule.onAllNodes(isToggleable())[1].performScrollTo().assertIsOff().performClick()
        awaitStored(prefs.showNotifCountdown, true)

        click("Restart onboarding")
        rule.onNodeWithText("Restart").performClick()
        awaitStored(prefs.onboardingDone, false)
        // Home text is expected here, and the onboarding question is checked only after the
        // activity is closed and launched again.
        rule.waitForText("Pull-back timer")
        scenario.close()
        launchApp()
        rule.waitForText(context.getString(R.string.onboarding_welcome_question))
    }

    @Test
    fun debugShowsServiceForegroundAndEvents() {
        // The package is seeded among enabled packages, and the debug screen is expected to list
        // it and report it in the foreground.
        val pkg = "com.example.feed"
        openSettings { it[Keys.ENABLED_PACKAGES] = setOf(pkg, "com.other.app") }
        click("Debug")
        rule.waitForText("not running")
        // The service is built directly, so the test owns its lifetime and can reach its monitor.
        val service = Robolectric.buildService(PullBackService::class.java).create()
        try {
            // A resume event one second in the past goes into the shadow usage stats, so the next
            // query sees it.
            shadowOf(context.getSystemService(UsageStatsManager::class.java)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                    .setTimeStamp(System.currentTimeMillis() - 1_000)
                    .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build()
            )
            // One tick processes the event now, without waiting on any schedule.
            runBlocking { service.get().debugMonitor().tick() }
            // Matching is exact, so the earlier "not running" text does not satisfy this wait.
            rule.waitForText("running")
            rule.waitForText(pkg)
            rule.waitForText("FOREGROUND $pkg", substring = true)
        } finally {
            // Destroying in finally stops a failed wait from leaving the service alive.
            service.destroy()
        }
    }
}
