/*
 * Drives the running app through Compose test nodes to check three flows reached from Home:
 * changing the global timer, the paywall and its exits, and picking custom apps. Each test calls
 * start first, which installs four apps, seeds the stored flags and waits for the Home timer line.
 * After each UI step the test reads the preferences flows back through stored, so it checks what
 * was persisted as well as what the screen shows. The small helpers wrap the compose rule so a tap
 * scrolls first and a check waits instead of failing at once.
 */
package com.torreto.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.torreto.app.TestSupport.installApp
import com.torreto.app.TestSupport.launchApp
import com.torreto.app.TestSupport.onboarded
import com.torreto.app.TestSupport.prefs
import com.torreto.app.TestSupport.waitFor
import com.torreto.app.TestSupport.waitForText
import com.torreto.app.core.PreferencesRepository.Keys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J7 timer config, J8 paywall and J9 custom apps, each reached from Home. */
@RunWith(RobolectricTestRunner::class)
class ConfigPaywallCustomAppsTest {
    /**
     * The rule starts empty and attaches to whatever activity launchApp opens, so the preferences
     * can be seeded before any screen exists.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val notes = "org.example.notes"
    private val insta = "com.instagram.android"
    private val tiktok = "com.zhiliaoapp.musically"

    private fun str(id: Int) = TestSupport.context.getString(id)
    /**
     * Polls the flow's first value until it equals the expected one, because the write may land a
     * little after the UI changes; waitFor sets how long it keeps trying.
     */
    private fun <T> stored(flow: Flow<T>, value: T) = waitFor { runBlocking { flow.first() } == value }
    /**
     * Scrolling is tried first and its failure ignored, because a node outside a scrolling
     * container cannot be scrolled to but can still be clicked.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * Waits for the text to appear before tapping it, for targets that show up only after a dialog
     * or screen opens.
     */
    private fun show(text: String) = rule.waitForText(text).also { tap(text) }
    /**
     * Waits up to 10 seconds until no node carries the text, to confirm a dialog or badge has
     * closed.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /** Pro or not, with the two default curated apps and two custom apps installed. */
    private fun start(pro: Boolean, enabled: Set<String> = setOf(insta)) {
        installApp(insta, "Instagram")
        installApp(tiktok, "TikTok")
        installApp(notes, "Notes")
        installApp("net.sample.chess", "Chess Club")
        // A 10-minute timer is seeded so every test can wait on the same Home line, and later
        // checks can tell a change from the starting value.
        onboarded { it[Keys.IS_PRO] = pro; it[Keys.ENABLED_PACKAGES] = enabled; it[Keys.GLOBAL_TIMER_MINUTES] = 10 }
        launchApp()
        rule.waitForText("10 min in any watched app")
    }

    @Test
    fun freePresetSavedBecomesGlobalTimer() {
        start(pro = false)
        tap("Tap to change")
        show("5 min")
        tap("Save")
        rule.waitForText("5 min in any watched app")
        stored(prefs.globalTimerMinutes, 5)
    }

    @Test
    fun freeUserProPresetOrCustomOpensPaywall() {
        start(pro = false)
        tap("Tap to change")
        show("30 min")
        show(str(R.string.paywall_dismiss))
        tap("Tap to change")
        show("Custom…")
        rule.waitForText(str(R.string.paywall_cta))
        // The paywall blocked both the 30 min preset and Custom…, so the seeded 10 must still be
        // stored.
        stored(prefs.globalTimerMinutes, 10)
    }

    @Test
    fun proCustomDialogBoundsAndSave() {
        start(pro = true)
        tap("Tap to change")
        show("Custom…")
        rule.waitForText("Custom timer")
        val field = rule.onNode(hasSetTextAction())
        val ok = rule.onNodeWithText("OK")
        // 0 and 721 sit just outside the accepted range and the empty string is no number, so OK
        // stays disabled; 1 and 720 below are the two edges that enable it.
        for (bad in listOf("0", "721", "")) {
            field.performTextReplacement(bad)
            ok.assertIsNotEnabled()
        }
        field.performTextReplacement("1")
        ok.assertIsEnabled()
        field.performTextReplacement("720")
        ok.assertIsEnabled().performClick()
        // The dialog must close before Save is tapped, because Save belongs to the sheet
        // underneath it.
        gone("Custom timer")
        tap("Save")
        rule.waitForText("720 min in any watched app")
        stored(prefs.globalTimerMinutes, 720)
    }

    @Test
    fun ctaMakesUserPro() {
        start(pro = false)
        // The PRO badge shows only for a free user, so it must be gone once the CTA has set isPro.
        rule.waitForText("PRO")
        tap("Add custom app")
        show(str(R.string.paywall_plan_monthly))
        tap(str(R.string.paywall_cta))
        rule.waitForText("Tap to change")
        stored(prefs.isPro, true)
        gone("PRO")
    }

    @Test
    fun restoreShowsNoticeAndBothExitsGoHome() {
        start(pro = false)
        tap("Add custom app")
        show(str(R.string.paywall_dismiss))
        rule.waitForText("Tap to change")
        rule.onNodeWithContentDescription("Settings").performClick()
        show("PullBack Pro")
        show(str(R.string.paywall_restore))
        // Restore only shows a notice, so leaving by the back arrow must return Home with isPro
        // still false.
        rule.waitForText("Restore purchase ships with V1.1", substring = true)
        tap("←")
        rule.waitForText("Tap to change")
        stored(prefs.isPro, false)
    }

    @Test
    fun listsSearchesAndTogglesApps() {
        start(pro = true)
        tap("Add custom app")
        rule.waitForText("Chess Club")
        rule.waitForText("Notes")
        val search = rule.onNode(hasSetTextAction())
        // Mixed-case "cLUB" still finds the label Chess Club, so matching ignores case; "EXAMPLE"
        // then keeps Notes, whose package name holds it, and hides Chess Club, whose label and
        // package do not.
        search.performTextReplacement("cLUB")
        gone("Notes")
        rule.waitForText("Chess Club")
        search.performTextReplacement("EXAMPLE")
        gone("Chess Club")
        // Three taps run on, off, on, and each state is read back from storage before the next
        // tap.
        tap("Notes")
        stored(prefs.enabledPackages, setOf(insta, notes))
        tap("Notes")
        stored(prefs.enabledPackages, setOf(insta))
        tap("Notes")
        stored(prefs.enabledPackages, setOf(insta, notes))
        // Back on Home the custom app must stay watched.
        tap("‹")
        rule.waitForText("Tap to change")
        rule.waitForIdle()
        // The short sleep gives any write still pending after returning Home time to land before
        // the set is checked again.
        Thread.sleep(300)
        stored(prefs.enabledPackages, setOf(insta, notes))
    }

    @Test
    fun thirdAppAtCapShowsMessageAndStoresNothing() {
        // Even with pro = true, two enabled apps hit the cap, and tapping a third shows the
        // message while the stored set stays the same.
        start(pro = true, enabled = setOf(insta, tiktok))
        tap("Add custom app")
        show("Notes")
        rule.waitForText("You're at the 2-app cap. Disable one first.")
        stored(prefs.enabledPackages, setOf(insta, tiktok))
    }
}
