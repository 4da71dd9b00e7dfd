/*
 * Runs PullBackService's monitor and LockoutActivity under Robolectric to check the timing rules
 * that end in a lockout. Usage events are added to the shadowed UsageStatsManager relative to the
 * fake clock, and ShadowSystemClock.advanceBy moves the service's time forward. Some tests let the
 * service's own loop tick and poll with waitFor; others call monitor.tick() directly to step it.
 * Lockout tests launch the activity from the intent LockoutActivity.launch builds, then read what
 * it starts from the application's started-activity queue, draining that queue before each check.
 * Each service test destroys the controller and resets preferences in finally, so no loop or
 * stored state carries into the next test.
 */
package com.torreto.app

import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.torreto.app.TestSupport.context
import com.torreto.app.TestSupport.prefs
import com.torreto.app.TestSupport.waitFor
import com.torreto.app.TestSupport.waitForText
import com.torreto.app.core.PreferencesRepository.Keys
import com.torreto.app.overlay.LockoutActivity
import com.torreto.app.service.PullBackService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

/** J14 (the service loop counts time, a save and starts the lockout) and J15 (the lockout's copy, send-home, taps). */
@RunWith(RobolectricTestRunner::class)
// App code is not instrumented and reads the real clock; instrumenting the service package makes its
// System.currentTimeMillis follow Robolectric's fake clock (ShadowSystemClock), while delay() stays real.
@Config(instrumentedPackages = ["com.torreto.app.service"])
class ServiceLockoutTest {
    /**
     * The compose rule finds the UI of whichever LockoutActivity the scenario launches, and its
     * mainClock times the send-home.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val pkg = "org.example.feed"
    /**
     * The application shadow records every activity started, so it serves both to catch the
     * service's lockout and to read the home intent.
     */
    private val app get() = shadowOf(context.applicationContext as android.app.Application)

    /** A usage event of [pkg], [agoMs] before the (fake) clock's now. */
    private fun event(type: Int, agoMs: Long) {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        shadowOf(usm).addEvent(
            EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(ShadowSystem.currentTimeMillis() - agoMs)
                .setEventType(type).build(),
        )
    }

    /** The intent the service's [LockoutActivity.launch] starts. */
    private fun lockoutIntent(taps: Int): Intent {
        // Calls launch and takes the intent back off the queue, so the lockout tests use the same
        // intent the service sends.
        LockoutActivity.launch(context, pkg, "Feed", 1, taps)
        return app.nextStartedActivity
    }

    @Test
    fun loopCountsTimeThenCountsSaveAndStartsLockout() {
        TestSupport.installApp(pkg, "Feed")
        TestSupport.resetPrefs {
            it[Keys.ENABLED_PACKAGES] = setOf(pkg)
            it[Keys.GLOBAL_TIMER_MINUTES] = 1
        }
        // Past the 5 s notification throttle, which counts from 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        // The resume happened 1 second ago, so 1 second of the 1-minute allowance is already used.
        event(UsageEvents.Event.ACTIVITY_RESUMED, 1_000)
        // A second start, as a sticky restart's redelivery, keeps the one loop running.
        val controller = Robolectric.buildService(PullBackService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        try {
            val service = controller.get()
            // One loop reads the resume event once a second; a second loop would read it twice.
            waitFor { service.debugMonitor().recentEventsDebug.isNotEmpty() }
            Thread.sleep(500)
            // Only one entry after the half-second wait shows the second start did not add a
            // second reader.
            assertEquals(1, service.debugMonitor().recentEventsDebug.size)
            val nm = context.getSystemService(NotificationManager::class.java)!!
            // The foreground notification goes to the service channel, and that channel must exist
            // in NotificationManager.
            assertEquals("pullback_service", shadowOf(service).lastForegroundNotification.channelId)
            assertNotNull(nm.getNotificationChannel("pullback_service"))
            fun title() = shadowOf(nm).getNotification(1001)?.extras?.getCharSequence("android.title")?.toString()
            // 60 seconds of allowance minus the 1 second already used gives 59s left in the
            // notification title.
            waitFor { title() == "PullBack · 59s left" }
            // Nothing is launched while time remains.
            assertNull(app.peekNextStartedActivity())

            // A 60-second jump exceeds the 59 seconds left, so the next loop pass launches the
            // lockout.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
            waitFor { app.peekNextStartedActivity() != null }
            val started = app.nextStartedActivity
            assertEquals(LockoutActivity::class.java.name, started.component?.className)
            // The lockout is started from the service, not from an activity, so the intent needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            assertEquals("Feed", started.getStringExtra("com.torreto.app.extra.DISPLAY_NAME"))
            assertEquals(1, started.getIntExtra("com.torreto.app.extra.MINUTES", -1))
            // The first lockout of a session carries a tap count of 0.
            assertEquals(0, started.getIntExtra("com.torreto.app.extra.TAP_COUNT", -1))
            // The lockout also counted one save, which reaches the all-time, today, streak and
            // per-package totals.
            waitFor { runBlocking { prefs.allTimeSaves.first() } == 1 }
            runBlocking {
                assertEquals(1, prefs.todayStats.first().savesToday)
                assertEquals(1, prefs.todayStats.first().streakDays)
                assertEquals(mapOf(pkg to 1), prefs.savesPerPackage.first())
            }
        } finally {
            // Destroying the controller stops the loop so it cannot write saves into later tests.
            controller.destroy()
            TestSupport.resetPrefs()
        }
    }

    @Test
    fun pausedAppStopsCountingAndLongAbsenceResetsItsUsage() {
        TestSupport.installApp(pkg, "Feed")
        TestSupport.resetPrefs {
            it[Keys.ENABLED_PACKAGES] = setOf(pkg)
            it[Keys.GLOBAL_TIMER_MINUTES] = 1
        }
        val controller = Robolectric.buildService(PullBackService::class.java).create()
        try {
            val monitor = controller.get().debugMonitor()
            event(UsageEvents.Event.ACTIVITY_RESUMED, 1_000)
            runBlocking { monitor.tick() }
            // A single tick after a resume 1 second ago leaves 59 of 60 seconds.
            assertEquals(59, monitor.lastState?.remainingSeconds)
            // The screen goes off: the app pauses and nothing else resumes.
            event(UsageEvents.Event.ACTIVITY_PAUSED, 0)
            // One tick after the pause, then 10 more seconds: the next tick reports no state and
            // no foreground package, so paused time is not counted.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            runBlocking { monitor.tick() }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
            assertNull(runBlocking { monitor.tick() })
            assertNull(monitor.lastState)
            assertNull(monitor.currentForegroundPackageDebug)
            // Back after more than two minutes away, the app starts from a full allowance.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
            event(UsageEvents.Event.ACTIVITY_RESUMED, 1_000)
            runBlocking { monitor.tick() }
            // After three minutes away, 59 seconds again shows the usage was reset to a full
            // minute instead of continuing from before.
            assertEquals(59, monitor.lastState?.remainingSeconds)
        } finally {
            controller.destroy()
            TestSupport.resetPrefs()
        }
    }

    @Test
    fun lockoutShowsFirstCopyThenSendsHomeAfterTwoSeconds() {
        // The compose clock only moves when advanced by hand, so the two-second send-home can be
        // timed exactly.
        rule.mainClock.autoAdvance = false
        val scenario = ActivityScenario.launch<LockoutActivity>(lockoutIntent(0))
        rule.waitForText("Tap for 30 more seconds")
        // Drains the started-activity queue, including the scenario's own launch, so the next
        // entry found is the one the lockout starts.
        while (app.nextStartedActivity != null) Unit
        // At 1.5 seconds nothing has started; 0.6 seconds more passes the 2-second mark, and the
        // home intent follows while the activity finishes.
        rule.mainClock.advanceTimeBy(1_500)
        assertNull(app.peekNextStartedActivity())
        rule.mainClock.advanceTimeBy(600)
        val home = app.nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun tapsExtendSessionTwiceThenSendHome() {
        TestSupport.resetPrefs { it[Keys.GLOBAL_TIMER_MINUTES] = 1 }
        val controller = Robolectric.buildService(PullBackService::class.java).create()
        try {
            val monitor = controller.get().debugMonitor()
            rule.mainClock.autoAdvance = false
            // Taps counts of 0 and 1 extend the session; the third lockout, with count 2, shows
            // the last warning and its tap sends home.
            for (taps in 0..2) {
                val scenario = ActivityScenario.launch<LockoutActivity>(lockoutIntent(taps))
                if (taps == 2) rule.waitForText("One more tap and you're home. Bro.")
                while (app.nextStartedActivity != null) Unit
                // The fake clock moves one second before the tap, so the session start set by the
                // tap must equal the new time.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
                rule.onRoot().performClick()
                if (taps < 2) {
                    // Extended: 30 s of the 1 min allowance left, counted from the tap.
                    waitFor {
                        monitor.currentSessionStartDebug == ShadowSystem.currentTimeMillis() &&
                            monitor.accumulatedMsDebug[pkg] == 30_000L
                    }
                    assertNull(app.peekNextStartedActivity())
                    scenario.onActivity { assertTrue(it.isFinishing) }
                } else {
                    assertTrue(app.nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
                }
                // Every tap, extending or not, raises the monitor's tap count for the package by
                // one.
                assertEquals(taps + 1, monitor.tapCountFor(pkg))
                scenario.close()
            }
        } finally {
            controller.destroy()
            TestSupport.resetPrefs()
        }
    }
}
