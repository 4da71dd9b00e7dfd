/*
 * Walks a fresh install through the onboarding pages to the setup screen, then through permissions
 * to Home. walkToSetup taps the CTAs in page order. The setup tests check what the choices store,
 * including the free-user limits, and the permissions test grants usage access and overlay one at
 * a time through Robolectric shadows. Continue must stay disabled until both grants are in place;
 * clicking it then must record onboarding as done and start PullBackService.
 */
package com.torreto.app

import android.app.AppOpsManager
import android.os.Process
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.torreto.app.TestSupport.context
import com.torreto.app.TestSupport.launchApp
import com.torreto.app.TestSupport.prefs
import com.torreto.app.TestSupport.waitFor
import com.torreto.app.TestSupport.waitForText
import com.torreto.app.service.PullBackService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** J2 onboarding pages and setup, J3 permissions through to Home. */
@RunWith(RobolectricTestRunner::class)
class OnboardingPermissionsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Every test starts from cleared preferences, so the app opens on the first onboarding page.
     */
    @Before
    fun freshPrefs() = TestSupport.resetPrefs()

    /** Onboarding CTAs are pinned below the page; everything else sits in a scrolling column. */
    private fun tap(id: Int, scroll: Boolean = false) {
        // Resolves the string resource and waits for it, so a tap never lands before the page has
        // changed.
        val text = context.getString(id)
        rule.waitForText(text)
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    private fun walkToSetup() {
        launchApp()
        // The seven CTAs are tapped in page order; each tap waits for its text, so a page missing
        // from the sequence stops the walk.
        listOf(
            R.string.onboarding_welcome_cta, R.string.onboarding_origin_cta, R.string.onboarding_science_cta,
            R.string.onboarding_continue, R.string.onboarding_whyhealthier_cta, R.string.onboarding_whatitdoes_cta,
            R.string.onboarding_whyus_cta,
        ).forEach(::tap)
        rule.waitForText(context.getString(R.string.onboarding_setup_title))
    }

    @Test
    fun walkThroughStoresTheSetupAndOpensPermissions() {
        walkToSetup()
        tap(R.string.app_tiktok, scroll = true) // off: Instagram and TikTok start on
        tap(R.string.app_youtube, scroll = true)
        // 5 min is tapped directly because it is a free preset and needs no paywall.
        rule.onNodeWithText("5 min").performScrollTo().performClick()
        tap(R.string.onboarding_setup_cta)
        rule.waitForText(context.getString(R.string.lockout_title))
        rule.waitForText(context.getString(R.string.lockout_body_format, 10, "Instagram"))
        tap(R.string.onboarding_get_started) // lockout preview
        tap(R.string.onboarding_permissions_cta)
        rule.waitForText(context.getString(R.string.perm_usage_title))
        // TikTok was switched off and YouTube on, leaving the insta and youtube packages with the
        // 5-minute timer.
        assertEquals(setOf("com.instagram.android", "com.google.android.youtube"), runBlocking { prefs.enabledPackages.first() })
        assertEquals(5, runBlocking { prefs.globalTimerMinutes.first() })
    }

    @Test
    fun freeUserIsHeldToTwoAppsAndTheFreeTimers() {
        walkToSetup()
        // With two apps already on, a free user tapping YouTube gets the limit message instead of
        // a third app.
        tap(R.string.app_youtube, scroll = true)
        rule.waitForText(context.getString(R.string.onboarding_setup_free_limit_snack))
        rule.onNodeWithText("30 min").performScrollTo().performClick()
        rule.waitForText(context.getString(R.string.onboarding_setup_pro_timer_snack))
        tap(R.string.onboarding_setup_cta)
        rule.waitForText(context.getString(R.string.onboarding_lockout_preview_body))
        assertEquals(setOf("com.instagram.android", "com.zhiliaoapp.musically"), runBlocking { prefs.enabledPackages.first() })
        // The 30-minute pro preset was refused, so the stored timer is still 15.
        assertEquals(15, runBlocking { prefs.globalTimerMinutes.first() })
    }

    @Test
    fun continueWaitsForUsageAccessAndOverlayThenStartsServiceAndOpensHome() {
        walkToSetup()
        listOf(R.string.onboarding_setup_cta, R.string.onboarding_get_started, R.string.onboarding_permissions_cta).forEach(::tap)
        val continueText = context.getString(R.string.onboarding_continue)
        rule.waitForText(continueText)
        // Continue starts disabled because neither usage access nor overlay has been granted.
        rule.onNodeWithText(continueText).performScrollTo().assertIsNotEnabled()

        // Granting usage access alone still leaves Continue disabled; "check again" makes the
        // screen read the permissions anew.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        tap(R.string.perm_check_again, scroll = true)
        rule.onNodeWithText(continueText).performScrollTo().assertIsNotEnabled()
        ShadowSettings.setCanDrawOverlays(true)
        tap(R.string.perm_check_again, scroll = true)
        rule.onNodeWithText(continueText).performScrollTo().assertIsEnabled().performClick()

        rule.waitForText("Pull-back timer")
        waitFor { runBlocking { prefs.onboardingDone.first() } }
        // The service started when Continue is clicked is read back from the application shadow's
        // queue of started services.
        val started = shadowOf(TestSupport.context as android.app.Application).nextStartedService
        assertEquals(PullBackService::class.java.name, started.component?.className)
    }
}
