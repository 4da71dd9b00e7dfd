/*
 * Renders the home screen: a hero card with today's saves, streak and time returned, a tappable
 * timer pill that calls onNavigateToConfig, optional baseline and per-app save cards, and the list
 * of installed curated apps with switches and timer chips. HomeScreen collects several preference
 * flows as state, rebuilds the installed-app list from the package manager on each composition,
 * and passes plain values down to the private card composables. Three effects write back to
 * preferences: one prunes the enabled set, one loads usage baselines once off the main thread, and
 * one records a streak milestone before its dialog opens. The per-app timer dialog opens while a
 * nullable package-name state is set, and InstalledAppsList receives that state holder itself
 * rather than its value.
 */
package com.torreto.app.ui.screens.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torreto.app.R
import com.torreto.app.core.AppBaseline
import com.torreto.app.core.AppMonitorState
import com.torreto.app.core.CuratedApps
import com.torreto.app.core.FreeTierLimits.FREE_APP_LIMIT
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.core.TodayStats
import com.torreto.app.ui.components.PerAppTimerDialog
import com.torreto.app.ui.components.ProgressRing
import com.torreto.app.ui.theme.PullBackColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Horizontal padding of the scrolling column, so every card and heading shares the same side
 * margins.
 */
private val GUTTER = 20.dp

/**
 * Inner padding shared by the cards, the timer pill, the custom-app chip and each toggle row,
 * which keeps their text aligned on one edge.
 */
private val CARD_INNER = 20.dp

/**
 * Vertical space above the apps heading and after the last item of the column.
 */
private val SECTION_SEAM = 36.dp

/**
 * Vertical padding on each row of the per-app saves card; two adjacent rows are therefore
 * separated by twice this value.
 */
private val ROW_GAP = 4.dp

/**
 * Faint white used for the 1dp borders of every card here; it is internal rather than private, so
 * other files in the module can use it too.
 */
internal val HAIRLINE = Color.White.copy(alpha = 0.06f)

/**
 * Background of the hero card and of every PremiumCard.
 */
private val HERO_SURFACE = PullBackColors.bgSubtle

/**
 * Streak lengths in days that open the milestone dialog; a streak between two entries, such as 5,
 * shows nothing.
 */
private val MILESTONES = setOf(1, 3, 7, 14, 30, 60, 90, 180, 365)

/**
 * Headline and body text for each milestone, keyed by the same day counts as MILESTONES.
 */
private val MILESTONE_COPY = mapOf(
    1 to ("First save." to "One down. The loop noticed."),

    3 to ("Three days." to "Patterns are starting to bend."),

    7 to ("One week." to "The doomscroll loop is broken."),

    14 to ("Two weeks." to "This is who you are now."),

    30 to ("30 days." to "Your future self is taking notes."),

    60 to ("60 days." to "Almost too good."),

    90 to ("90 days." to "Quarter of a year. Hours given back."),

    180 to ("Half a year." to "Wild. Just wild."),

    365 to ("ONE YEAR." to "You broke the loop."),

)

/**
 * Entry composable of the screen; isPro decides both the app-limit pruning and where the
 * custom-app chip navigates.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@SuppressLint("QueryPermissionsNeeded")
fun HomeScreen(
    prefs: PreferencesRepository,
    isPro: Boolean,
    onNavigateToConfig: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToCustomApps: () -> Unit,
    onNavigateToPaywall: () -> Unit,
) {
    // Used for package-manager lookups and handed to the baseline snapshot.
    val context = LocalContext.current

    // Scope tied to this composition; it runs the preference writes started from the timer dialog
    // and is passed on to InstalledAppsList.
    val scope = rememberCoroutineScope()

    val snackbarHostState = remember { SnackbarHostState() }

    // The initial values are placeholders shown until each flow emits for the first time;
    // collection pauses while the lifecycle is below STARTED.
    val stats by prefs.todayStats.collectAsStateWithLifecycle(initialValue = TodayStats(0, 0, 10, true))

    val enabledPackages by prefs.enabledPackages.collectAsStateWithLifecycle(initialValue = CuratedApps.defaultEnabledPackages)

    val perAppOverrides by prefs.perAppTimerOverrides.collectAsStateWithLifecycle(initialValue = emptyMap())

    val allTimeSaves by prefs.allTimeSaves.collectAsStateWithLifecycle(initialValue = 0)

    val lastMilestoneShown by prefs.lastMilestoneShown.collectAsStateWithLifecycle(initialValue = 0)

    val savesPerPackage by prefs.savesPerPackage.collectAsStateWithLifecycle(initialValue = emptyMap())

    // Kept as a State holder, not only as a delegated var, so the same object can be handed to
    // InstalledAppsList and to the timer helpers.
    val timerDialogPackageState = remember { mutableStateOf<String?>(null) }
    var timerDialogPackage by timerDialogPackageState

    // Day count of the milestone dialog to show; null means no dialog.
    var milestoneToShow by remember { mutableStateOf<Int?>(null) }

    // Usage baselines loaded by the effect below; it stays empty when no curated app is installed.
    var baselines by remember { mutableStateOf<List<AppBaseline>>(emptyList()) }

    // Runs on every recomposition, so it reflects apps installed or removed while the screen is
    // open; only installed curated apps are kept, each flagged by whether its package is in the
    // enabled set.
    val installedApps =
        CuratedApps.list.map { app ->

            val isInstalled =

                try {
                    // Succeeds only if the package exists on this device; the returned info itself
                    // is unused.
                    context.packageManager.getApplicationInfo(app.packageName, 0)

                    true
                } catch (_: PackageManager.NameNotFoundException) {
                    // A missing package is the expected not-installed case.
                    false
                } catch (e: Exception) {
                    // Any other failure is logged and treated as not installed, so the app is
                    // hidden instead of crashing the screen.
                    Log.w("PullBack", "Error checking app ${app.packageName}", e)

                    false
                }

            AppMonitorState(
                app = app,
                isEnabled = app.packageName in enabledPackages,
                isInstalled = isInstalled,
            )
        }.filter { it.isInstalled }

    // Curated packages present on the device; custom apps are never in this set.
    val installedPackageNames = installedApps.map { it.app.packageName }.toSet()

    // Counts only curated enabled apps that are installed, so enabled custom packages do not count
    // toward it.
    val installedEnabledCount = enabledPackages.count { it in installedPackageNames }

    // Drop enabled packages that are not installed; free users keep at most two.
    LaunchedEffect(enabledPackages, installedPackageNames) {
        // The first run sees the placeholder default set, so the stored set is read here.
        val stored = prefs.enabledPackages.first()
        // Only enabled packages that are currently installed survive, custom apps included. The two
        // branches are exclusive, so at most one write happens per run.
        val intersection = stored.filter { pkg ->
            pkg in installedPackageNames || runCatching { context.packageManager.getApplicationInfo(pkg, 0) }.isSuccess
        }.toSet()

        // Free trim keeps only curated packages, in CuratedApps.list order, up to FREE_APP_LIMIT;
        // enabled custom apps are dropped. Since the enabled set is a key, the write reruns this
        // effect, and the second run finds nothing to change.
        if (intersection.size > FREE_APP_LIMIT && !isPro) {
            val curated =
                CuratedApps.list
                    .filter { it.packageName in intersection }
                    .take(FREE_APP_LIMIT)
            // The trimmed set can be smaller than the limit when some of the surviving packages
            // are custom apps.
            prefs.setEnabledPackages(curated.map { it.packageName }.toSet())
        } else if (intersection.size != stored.size) {
            // Writes only when some stored package is no longer installed, which keeps this effect
            // from rewriting the same set each time it runs.
            prefs.setEnabledPackages(intersection)
        }
    }

    // Fills the ring in steps of one fifth per save: 3 saves give 0.6, and 7 saves clamp to 1.0.
    val todayProgress = (stats.savesToday / 5f).coerceIn(0f, 1f)

    // Snapshot usage baselines for the installed curated apps once.
    val curatedPackages = remember(installedPackageNames) {
        // Recomputed only when the installed set changes, not on every recomposition.
        CuratedApps.list.map { it.packageName }.toSet().intersect(installedPackageNames)
    }
    // Keyed on Unit, so it runs once per entry into the composition and uses whatever
    // curatedPackages held at that moment.
    LaunchedEffect(Unit) {
        if (curatedPackages.isNotEmpty()) {
            // The usage query runs on the IO dispatcher, and its result is assigned back on the
            // composition's thread.
            baselines = withContext(Dispatchers.IO) { snapshotUsage(context, curatedPackages) }
        }
    }

    // Reruns whenever the streak or the stored last milestone changes.
    LaunchedEffect(stats.streakDays, lastMilestoneShown) {
        val s = stats.streakDays
        // A milestone shows only once and only above the highest one shown so far: with last=3 and
        // a streak of 7 the dialog opens; a streak that later resets to 1 stays below 7 and shows
        // nothing.
        if (s > 0 && s > lastMilestoneShown && s in MILESTONES) {
            milestoneToShow = s
            // Storing the value changes lastMilestoneShown, which reruns this effect; the rerun
            // fails the s > lastMilestoneShown check, so the dialog is not queued twice.
            prefs.setLastMilestoneShown(s)
        }
    }

    // The dialogs are declared inside the Scaffold content, after the Column, and appear above the
    // screen whenever their state is non-null.
    Scaffold(

        topBar = {
            TopAppBar(
                title = { AppLogoTitle() },
                actions = {
                    IconButton(onClick = onNavigateToSettings) {
                        Icon(
                            Icons.Filled.Settings,
                            contentDescription = "Settings",
                            tint = PullBackColors.textSecondary,
                        )
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = PullBackColors.bg,
                    ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) { data -> Snackbar(data) } },
        containerColor = PullBackColors.bg,
    ) { innerPadding ->

        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = GUTTER),
        ) {

            Spacer(Modifier.height(12.dp))

            HeroCard(
                savesToday = stats.savesToday,
                progress = todayProgress,
                streakDays = stats.streakDays,
                timeSavedMinutes = stats.timeSavedMinutes,
                allTimeSaves = allTimeSaves,
            )

            Spacer(Modifier.height(12.dp))

            TimerCtaPill(
                globalTimerMinutes = stats.timerMinutes,
                onClick = onNavigateToConfig,

                )

            // Baseline card, shown until the user has 10 saves.
            if (baselines.isNotEmpty() && allTimeSaves < 10) {
                Spacer(Modifier.height(12.dp))
                BaselineCard(baselines)
            }

            // Per-app saves card.
            if (allTimeSaves >= 3 && savesPerPackage.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                PerAppSavesCard(savesPerPackage)
            }

            Spacer(Modifier.height(SECTION_SEAM))

            Text(
                text = stringResource(R.string.home_apps_section),
                style = MaterialTheme.typography.titleMedium,
                color = PullBackColors.text,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(12.dp))

            // With no curated app installed, the list card and the custom-app chip are both
            // replaced by this message.
            if (installedApps.isEmpty()) {
                Text(
                    text = "No curated apps found on this device.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = PullBackColors.textDim,
                )
            } else {
                AppListCard {
                    // The rememberUpdatedState wrappers give the list State objects that always
                    // read the latest values, while the list keeps stable references to them.
                    InstalledAppsList(
                        installedApps = installedApps,
                        scope = scope,
                        enabledPackages = rememberUpdatedState(enabledPackages),
                        isPro = isPro,
                        installedEnabledCount = installedEnabledCount,
                        onNavigateToPaywall = onNavigateToPaywall,
                        prefs = prefs,
                        perAppOverrides = rememberUpdatedState(perAppOverrides),
                        todayStats = rememberUpdatedState(stats),
                        timerDialogPackage = timerDialogPackageState,
                    )
                }

                Spacer(Modifier.height(12.dp))

                // Free users reach the paywall instead of the custom-app screen; the chip's PRO
                // badge is shown only for them.
                AddCustomAppChip(
                    onClick = {
                        if (isPro) onNavigateToCustomApps()
                        else onNavigateToPaywall()
                    },
                    isPro = isPro,
                )
            }

            Spacer(Modifier.height(SECTION_SEAM))
        }

        // Shown while a package is selected; clearing the state closes it.
        timerDialogPackage?.let { pkg ->

            val app = CuratedApps.byPackage(pkg)

            // Packages that are not curated, such as custom apps, fall back to showing their
            // package name.
            val appName = app?.displayName ?: pkg

            // An override wins over the global timer: with an override of 5 and a global of 10 the
            // dialog starts at 5 and reports that it is not using the global value.
            val currentMin = perAppOverrides[pkg] ?: stats.timerMinutes

            // Both actions run in the screen scope and receive the state holder, not the package
            // value alone.
            PerAppTimerDialog(
                appName = appName,
                currentValue = currentMin,
                globalDefault = stats.timerMinutes,
                isUsingGlobal = pkg !in perAppOverrides,
                onDismiss = { timerDialogPackage = null },
                onUseGlobal = {
                    scope.launch { clearPerAppTimer(prefs, pkg, timerDialogPackageState) }
                },
                onSave = { minutes ->
                    scope.launch { setPerAppTimer(prefs, pkg, minutes, timerDialogPackageState) }
                },
            )
        }

        // Dismissing only clears local state; the milestone was already stored by the effect
        // above.
        milestoneToShow?.let { days ->

            MilestoneDialog(
                streakDays = days,
                onDismiss = { milestoneToShow = null },
            )
        }
    }
}

/**
 * Shows the daily save count inside a large progress ring with a label and a support line
 * underneath.
 */
@Composable
private fun HeroCard(
    savesToday: Int,
    progress: Float,
    streakDays: Int,
    timeSavedMinutes: Int,
    allTimeSaves: Int,
) {
    // Tweens from the previously shown count to the new one over 800 ms, so a new save ticks up
    // instead of jumping.
    val animatedSaves by animateIntAsState(
        targetValue = savesToday,
        animationSpec = tween(durationMillis = 800),
        label = "savesCount",
    )

    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(HERO_SURFACE, RoundedCornerShape(24.dp))
                .border(1.dp, HAIRLINE, RoundedCornerShape(24.dp))
                .padding(vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {

        Column(horizontalAlignment = Alignment.CenterHorizontally) {

            ProgressRing(
                progress = progress,
                size = 224.dp,
                strokeWidth = 12.dp,
                centerText = "$animatedSaves",
                centerTextStyle =
                    TextStyle(
                        fontSize = 84.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-3).sp,
                    ),
            )

            Spacer(Modifier.height(14.dp))

            // Uses the raw savesToday rather than the animated value, so the wording switches
            // immediately while the number is still counting.
            val heroLabel =
                when (savesToday) {
                    0 -> "no doomscrolls stopped yet today"

                    1 -> "doomscroll stopped today"

                    else -> "doomscrolls stopped today"
                }

            Text(
                text = heroLabel,
                style = MaterialTheme.typography.titleMedium,
                color = PullBackColors.textSecondary,
            )

            Spacer(Modifier.height(10.dp))

            HeroSupportLine(
                savesToday = savesToday,
                streakDays = streakDays,
                timeSavedMinutes = timeSavedMinutes,
                allTimeSaves = allTimeSaves,
            )
        }
    }
}

/**
 * Shows either an onboarding hint or a dot-separated row of up to three stats, each of which
 * appears only when it carries information.
 */
@Composable
private fun HeroSupportLine(
    savesToday: Int,
    streakDays: Int,
    timeSavedMinutes: Int,
    allTimeSaves: Int,
) {
    // Shown only before the very first save ever; the stat row is skipped entirely.
    if (savesToday == 0 && allTimeSaves == 0) {
        Text(
            text = "First save unlocks your streak.",
            style = MaterialTheme.typography.bodyMedium,
            color = PullBackColors.textDim,
        )
        return
    }

    // Each entry pairs a text with its color, so every stat can be tinted on its own.
    val tokens = mutableListOf<Pair<String, Color>>()

    if (timeSavedMinutes > 0) {
        val timeText = formatMinutes(timeSavedMinutes)

        // For example, 90 minutes gives "~1h 30m returned".
        tokens += "~$timeText returned" to PullBackColors.success
    }

    if (streakDays > 0) {
        val streakText = if (streakDays == 1) "1-day streak" else "$streakDays-day streak"

        tokens += streakText to PullBackColors.accent
    }

    // All-time is omitted when every save happened today, since it would repeat the ring's number.
    if (allTimeSaves > savesToday) {
        tokens += "$allTimeSaves all-time" to PullBackColors.textDim
    }

    // Can happen when there are saves but no time saved, no streak and no saves from earlier days.
    if (tokens.isEmpty()) return

    Row(verticalAlignment = Alignment.CenterVertically) {

        // The separator goes before every token except the first: three tokens give "A  ·  B  ·
        // C".
        tokens.forEachIndexed { index, (text, color) ->

            if (index > 0) {
                Text(
                    text = "  ·  ",
                    style = MaterialTheme.typography.bodyMedium,
                    color = PullBackColors.textDim,
                )
            }

            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = color,
            )
        }
    }
}

/**
 * Full-width tappable pill showing the global timer; the whole box, not just the trailing label,
 * calls onClick.
 */
@Composable
private fun TimerCtaPill(
    globalTimerMinutes: Int,
    onClick: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(PullBackColors.ctaSoft, RoundedCornerShape(16.dp))
                .border(1.dp, HAIRLINE, RoundedCornerShape(16.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = CARD_INNER, vertical = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // The weight lets the title column take the free width, so the trailing label stays
            // flush right.
            Column(modifier = Modifier.weight(1f)) {

                Text(
                    text = "Pull-back timer",
                    style = MaterialTheme.typography.labelMedium,
                    color = PullBackColors.textSecondary,
                )

                Spacer(Modifier.height(2.dp))

                Text(
                    text = "$globalTimerMinutes min in any watched app",
                    style = MaterialTheme.typography.titleMedium,
                    color = PullBackColors.text,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Text(
                text = "Tap to change",
                style = MaterialTheme.typography.labelMedium,
                color = PullBackColors.cta,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Rounded bordered container shared by the list and stat cards; the caller's modifier is applied
 * before the card's own chain.
 */
@Composable
private fun PremiumCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(HERO_SURFACE, RoundedCornerShape(20.dp))
                .border(1.dp, HAIRLINE, RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.TopStart,
    ) {

        content()
    }
}

/**
 * Wraps rows in a card without inner padding, because each toggle row adds its own.
 */
@Composable
private fun AppListCard(content: @Composable () -> Unit) {
    PremiumCard {

        Column { content() }
    }
}

@Composable
private fun PerAppSavesCard(saves: Map<String, Int>) {
    // Show top 5 apps by saves, sorted descending.
    val sorted = saves.entries.sortedByDescending { it.value }.take(5)
    PremiumCard {

        Column(modifier = Modifier.padding(CARD_INNER)) {

            Text(
                text = "PullBack has pulled you out of",
                style = MaterialTheme.typography.labelMedium,
                color = PullBackColors.textDim,
            )

            Spacer(Modifier.height(8.dp))

            sorted.forEach { (pkg, count) ->
                val app = CuratedApps.byPackage(pkg)
                // Packages that are not curated show their raw package name.
                val name = app?.displayName ?: pkg

                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = ROW_GAP),
                    verticalAlignment = Alignment.Top,
                ) {

                    Text(
                        text = name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = PullBackColors.text,
                        modifier = Modifier.weight(1f),
                    )

                    // Singular only for exactly one save.
                    Text(
                        text = if (count == 1) "1 time" else "$count times",
                        style = MaterialTheme.typography.bodyMedium,
                        color = PullBackColors.accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * Summarises pre-app usage: the headline total covers every baseline, while only the first three
 * are listed by name.
 */
@Composable
private fun BaselineCard(baselines: List<AppBaseline>) {
    PremiumCard {

        Column(modifier = Modifier.padding(CARD_INNER)) {

            Text(
                text = "Before PullBack",
                style = MaterialTheme.typography.labelMedium,
                color = PullBackColors.textDim,
            )

            Spacer(Modifier.height(6.dp))

            // For example, baselines of 40, 25 and 10 minutes give a headline of ~75 min/day.
            val totalMinutes = baselines.sumOf { it.avgMinutesPerDay }

            Text(
                text = "Last 7 days, you averaged ~$totalMinutes min/day",
                style = MaterialTheme.typography.titleMedium,
                color = PullBackColors.text,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(8.dp))

            // Lists entries in the order the snapshot returned them.
            baselines.take(3).forEach { b ->
                Text(
                    text = "·  ${b.avgMinutesPerDay} min/day on ${b.displayName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = PullBackColors.textSecondary,
                )
            }

            // Five baselines list three and end with "+2 more".
            if (baselines.size > 3) {
                Text(
                    text = "·  +${baselines.size - 3} more",
                    style = MaterialTheme.typography.bodySmall,
                    color = PullBackColors.textDim,
                )
            }
        }
    }
}

/**
 * Full-width row that calls onClick anywhere on it; the PRO badge appears only when isPro is
 * false.
 */
@Composable
private fun AddCustomAppChip(onClick: () -> Unit, isPro: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(PullBackColors.bgSubtle, RoundedCornerShape(14.dp))
            .border(1.dp, HAIRLINE, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = CARD_INNER, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {

        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = PullBackColors.accent,
        )

        Spacer(Modifier.width(10.dp))

        Text(
            text = "Add custom app",
            style = MaterialTheme.typography.bodyLarge,
            color = PullBackColors.text,
            modifier = Modifier.weight(1f),
        )

        if (!isPro) {

            Box(
                modifier = Modifier
                    .background(PullBackColors.accentSoft, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {

                Text(
                    text = "PRO",
                    style = MaterialTheme.typography.labelSmall,
                    color = PullBackColors.accent,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Renders an app's launcher icon into a fixed 96 by 96 pixel bitmap for Compose; returns null when
 * the lookup or drawing throws, for example when the package is not installed.
 */
@SuppressLint("QueryPermissionsNeeded")
private fun appIconBitmap(context: Context, packageName: String): ImageBitmap? {
    return runCatching {
        val drawable = context.packageManager.getApplicationIcon(packageName)

        val w = 96
        val h = 96

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        // The bounds must be set before drawing, or the drawable would not be scaled to fill the
        // bitmap.
        drawable.setBounds(0, 0, w, h)

        drawable.draw(canvas)

        bitmap.asImageBitmap()
    }.getOrNull()
}

/**
 * One row of the app list: icon, name, a timer chip shown only while the app is enabled, and the
 * enable switch.
 */
@Composable
internal fun AppToggleRow(
    state: AppMonitorState,
    timerMinutes: Int,
    isOverridden: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onRowClick: () -> Unit,
) {

    val context = LocalContext.current

    val packageName = state.app.packageName

    // Keyed on the package, so the icon is rendered once and not on every recomposition.
    val icon = remember(packageName) { appIconBitmap(context, packageName) }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = CARD_INNER, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // Without an icon the spacer is skipped too, so the name starts at the row's padding edge.
        if (icon != null) {

            Image(
                bitmap = icon,

                contentDescription = null,
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )

            Spacer(Modifier.width(12.dp))
        }

        Text(
            text = state.app.displayName,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = PullBackColors.text,
        )

        if (state.isEnabled) {

            // Only this chip calls onRowClick; the rest of the row is not clickable. A tinted
            // background marks a per-app override.
            Box(
                modifier =
                    Modifier
                        .clickable(onClick = onRowClick)
                        .background(
                            if (isOverridden) PullBackColors.accentSoft else Color.Transparent,
                            RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {

                Text(
                    text = "${timerMinutes}m",
                    style = MaterialTheme.typography.labelMedium,
                    color =
                        if (isOverridden) PullBackColors.accent
                        else PullBackColors.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.width(8.dp))
        }

        // The switch only reports the new value; the row shows whatever state it is given, so the
        // caller must update it.
        Switch(
            checked = state.isEnabled,
            onCheckedChange = onCheckedChange,
            colors =
                SwitchDefaults.colors(
                    checkedThumbColor = PullBackColors.bg,
                    checkedTrackColor = PullBackColors.accent,
                    checkedBorderColor = PullBackColors.accent,
                    uncheckedThumbColor = PullBackColors.textSecondary,
                    uncheckedTrackColor = PullBackColors.bg,
                    uncheckedBorderColor = PullBackColors.textSecondary,
                ),
        )
    }
}

/**
 * Formats a minute count as 45 → "45m", 120 → "2h", 135 → "2h 15m"; any value below 60, negatives
 * included, stays in minutes.
 */
private fun formatMinutes(min: Int): String {
    if (min < 60) return "${min}m"

    val h = min / 60

    val m = min % 60

    return if (m == 0) "${h}h" else "${h}h ${m}m"
}

// ── Milestone dialog ──

@Composable
private fun MilestoneDialog(streakDays: Int, onDismiss: () -> Unit) {
    // Days without an entry in the copy map fall back to a generic streak headline and "Keep
    // going.".
    val (headline, body) = MILESTONE_COPY[streakDays]
        ?: ("$streakDays-day streak." to "Keep going.")

    // Tapping Nice and dismissing from outside both call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,

        confirmButton = {
            TextButton(onClick = onDismiss) {

                Text("Nice")
            }
        },
        title = { Text(headline, color = PullBackColors.accent) },

        text = { Text(body, color = PullBackColors.text) },

        containerColor = PullBackColors.surfaceRaised,
    )
}
