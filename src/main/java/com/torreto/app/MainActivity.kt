/*
 * Sets up the app's dark Material theme and routes between screens using one saved enum value
 * instead of a navigation library. MainActivity gets the shared PreferencesRepository once and
 * hands it to PullBackApp. PullBackApp turns the repository's flows into Compose state and passes
 * that state and the repository down to each screen. Every screen change is a write to
 * currentScreen, made from a screen callback, the back handler or the onboarding effect, and the
 * final when composes the one matching screen.
 */
package com.torreto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.service.PullBackService
import com.torreto.app.ui.screens.config.TimerConfigScreen
import com.torreto.app.ui.screens.customapps.CustomAppsScreen
import com.torreto.app.ui.screens.debug.DebugScreen
import com.torreto.app.ui.screens.feedback.BugReportScreen
import com.torreto.app.ui.screens.feedback.FeatureRequestScreen
import com.torreto.app.ui.screens.home.HomeScreen
import com.torreto.app.ui.screens.onboarding.OnboardingScreen
import com.torreto.app.ui.screens.paywall.PaywallScreen
import com.torreto.app.ui.screens.permissions.PermissionsScreen
import com.torreto.app.ui.screens.settings.SettingsScreen
import com.torreto.app.ui.theme.PullBackColors
import kotlinx.coroutines.launch

/** The app's start: shows [PullBackApp] in the dark PullBack theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched before setContent so the composition captures one repository instance and passes
        // it to every screen.
        val repository = PreferencesRepository.getInstance(this)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = PullBackColors.accent,
                    onPrimary = PullBackColors.bg,
                    background = PullBackColors.bg,
                    onBackground = PullBackColors.text,
                    surface = PullBackColors.surface,
                    onSurface = PullBackColors.text,
                    onSurfaceVariant = PullBackColors.textSecondary,
                    surfaceContainerHigh = PullBackColors.surfaceRaised,
                    error = PullBackColors.error,
                    outline = PullBackColors.border,
                ),
            ) { PullBackApp(repository) }
        }
    }
}

/**
 * Root composable that routes between the app's screens.
 *
 * Routing is driven by a [currentScreen] state variable and a plain `when` on enum state.
 **/
@Composable
private fun PullBackApp(repository: PreferencesRepository) {
    // Each flow shows its fallback until its first emission. On a cold start onboardingDone
    // therefore reads false for a moment, and an onboarded user sees Onboarding briefly before the
    // effect below switches to Home.
    val onboardingDone by repository.onboardingDone.collectAsStateWithLifecycle(false)
    // TimerConfigScreen receives this fallback of 10 as initialMinutes if it opens before the
    // stored value arrives.
    val globalTimerMinutes by repository.globalTimerMinutes.collectAsStateWithLifecycle(10)
    val serviceEnabled by repository.serviceEnabled.collectAsStateWithLifecycle(true)
    val isPro by repository.isPro.collectAsStateWithLifecycle(false)
    // This scope lives as long as PullBackApp, so work launched from it, such as the Paywall
    // purchase, keeps running when the screen changes.
    val scope = rememberCoroutineScope()

    // Starts in Onboarding; the effect below moves to Home once onboarding is done.
    var currentScreen by rememberSaveable { mutableStateOf(Screen.Onboarding) }

    // Once the onboarding flag is true, jump to Home.
    LaunchedEffect(onboardingDone) {
        // The currentScreen check stops this effect from pulling the user off any other screen.
        // For example, when Permissions sets the flag to true, the effect restarts but finds
        // Permissions, does nothing, and leaves that branch to move to Home itself.
        if (onboardingDone && currentScreen == Screen.Onboarding) {
            currentScreen = Screen.Home
        }
    }

    // System back: when on a sub-page (anything other than Home/Onboarding), return Home
    // for top-level screens, Settings for the Settings sub-screens and for Permissions once
    // onboarded, Onboarding for Permissions before. Disabled on Home and Onboarding so back
    // behaves normally there.
    BackHandler(enabled = currentScreen != Screen.Home && currentScreen != Screen.Onboarding) {
        currentScreen = when (currentScreen) {
            Screen.Paywall, Screen.CustomApps, Screen.TimerConfig, Screen.Settings -> Screen.Home
            Screen.BugReport, Screen.FeatureRequest, Screen.Debug -> Screen.Settings
            Screen.Permissions -> if (onboardingDone) Screen.Settings else Screen.Onboarding
            // The when must cover every enum value, but this branch never runs because the handler
            // is disabled on these two screens.
            Screen.Onboarding, Screen.Home -> Screen.Home
        }
    }

    // Only the branch matching currentScreen is composed, so a screen's remembered state is
    // dropped when the user leaves it.
    when (currentScreen) {
        Screen.Onboarding -> OnboardingScreen(
            onGetStarted = { currentScreen = Screen.Permissions },
        )
        Screen.Permissions -> {
            // This scope belongs to the Permissions branch and shadows the outer one. It is
            // cancelled once this branch leaves composition.
            val scope = rememberCoroutineScope()
            val context = LocalContext.current
            PermissionsScreen(
                onAllDone = {
                    scope.launch {
                        // Suspends until the flag is stored. The flow then emits true, which makes
                        // a back press from Permissions go to Settings instead of Onboarding.
                        repository.setOnboardingDone(true)
                        // Start the service right away once permissions are granted.
                        PullBackService.start(context)
                        // currentScreen is set last, so this branch and its scope leave
                        // composition only after the flag is saved and the service start has been
                        // requested.
                        currentScreen = Screen.Home
                    }
                },
            )
        }
        Screen.Home -> HomeScreen(
            prefs = repository,
            isPro = isPro,
            onNavigateToConfig = { currentScreen = Screen.TimerConfig },
            onNavigateToSettings = { currentScreen = Screen.Settings },
            onNavigateToCustomApps = { currentScreen = Screen.CustomApps },
            onNavigateToPaywall = { currentScreen = Screen.Paywall },
        )
        // initialMinutes comes from the collected flow, so when a new stored value arrives, this
        // screen is recomposed with it.
        Screen.TimerConfig -> TimerConfigScreen(
            prefs = repository,
            initialMinutes = globalTimerMinutes,
            isPro = isPro,
            onBack = { currentScreen = Screen.Home },
            onNavigateToPaywall = { currentScreen = Screen.Paywall },
        )
        Screen.Paywall -> PaywallScreen(
            onBack = { currentScreen = Screen.Home },
            onPurchaseStart = {
                scope.launch {
                    // Marks the user as Pro and returns Home.
                    repository.setIsPro(true)
                    currentScreen = Screen.Home
                }
            },
        )
        // Its Permissions link reuses the onboarding Permissions screen, and once onboarded, a
        // back press there returns to Settings.
        Screen.Settings -> SettingsScreen(
            prefs = repository,
            isServiceEnabled = serviceEnabled,
            isPro = isPro,
            onBack = { currentScreen = Screen.Home },
            onNavigateToPermissions = { currentScreen = Screen.Permissions },
            onNavigateToBugReport = { currentScreen = Screen.BugReport },
            onNavigateToFeatureRequest = { currentScreen = Screen.FeatureRequest },
            onNavigateToDebug = { currentScreen = Screen.Debug },
            onNavigateToPaywall = { currentScreen = Screen.Paywall },
        )
        // The feedback and Debug screens return to Settings, matching the destinations the back
        // handler uses.
        Screen.BugReport -> BugReportScreen(
            prefs = repository,
            onBack = { currentScreen = Screen.Settings },
        )
        Screen.FeatureRequest -> FeatureRequestScreen(
            prefs = repository,
            onBack = { currentScreen = Screen.Settings },
        )
        Screen.CustomApps -> CustomAppsScreen(
            prefs = repository,
            onBack = { currentScreen = Screen.Home },
        )
        Screen.Debug -> DebugScreen(
            prefs = repository,
            onBack = { currentScreen = Screen.Settings },
        )
    }
}
