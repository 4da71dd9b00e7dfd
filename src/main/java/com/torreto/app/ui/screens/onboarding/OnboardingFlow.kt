/*
 * Runs a one-way first-run flow of ten pages chosen by a saveable integer index. Every page but
 * the last receives the same increment callback; the last calls the caller's onGetStarted instead.
 * Each page is built on OnboardingPage, which pins a full-width call-to-action under a scrolling
 * body and can host a snackbar between the two. Only the setup page touches storage: it reads the
 * stored apps and timer once, keeps edits in local state under the free-tier rules, and writes
 * both before advancing. The other pages show string resources and local selection state that
 * nothing persists.
 */
package com.torreto.app.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torreto.app.R
import com.torreto.app.core.CuratedApps
import com.torreto.app.core.FreeTierLimits.FREE_APP_LIMIT
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.core.TimerPreset
import com.torreto.app.ui.theme.PullBackColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * First-run onboarding: ten pages shown one at a time, each with its call to action pinned below
 * a scrolling body. The setup page stores the chosen apps and timer; the last page hands over to
 * the permissions screen through [onGetStarted].
 *
 * The page index survives configuration changes; there is no way back to an earlier page.
 */
@Composable
fun OnboardingScreen(onGetStarted: () -> Unit) {
    val context = LocalContext.current
    // Remembered per context, so getInstance runs once rather than on every recomposition, and
    // SetupPage always receives this same repository object.
    val prefs = remember(context) { PreferencesRepository.getInstance(context) }
    // rememberSaveable keeps the index in saved instance state, so the flow resumes on the same
    // page after the activity is recreated, including after process death.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // The index only grows and nothing caps it; any value from 9 upward lands on the permissions
    // page through the else branch.
    val next: () -> Unit = { page += 1 }

    Scaffold(containerColor = PullBackColors.bg) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            // Each branch is a different composable, so advancing removes the previous page along
            // with its remembered state. For example, the goal choice made on page 3 is gone once
            // page 4 shows.
            when (page) {
                0 -> WelcomePage(onNext = next)
                1 -> OriginPage(onNext = next)
                2 -> SciencePage(onNext = next)
                3 -> GoalPage(onNext = next)
                4 -> WhyHealthierPage(onNext = next)
                5 -> WhatItDoesPage(onNext = next)
                6 -> WhyUsPage(onNext = next)
                7 -> SetupPage(prefs = prefs, onNext = next)
                8 -> LockoutPreviewPage(onNext = next)
                else -> PermissionsIntroPage(onGetStarted = onGetStarted)
            }
        }
    }
}

/**
 * Layout shared by every page: [content] scrolls in the space left above the full-width CTA,
 * so the CTA stays visible however long the page is.
 *
 * Snackbars of [snackbarHostState] show between the content and the CTA rather than over the
 * page: laid over it, a message would hide either the CTA (and swallow a tap on it) or the last
 * lines of the content for as long as it shows.
 */
@Composable
private fun OnboardingPage(
    ctaLabel: String,
    onCta: () -> Unit,
    ctaEnabled: Boolean = true,
    snackbarHostState: SnackbarHostState? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer 24 dp padding applies to the body, the snackbar and the button alike, so the CTA
    // is inset from the screen edges as well.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
    ) {
        // Weighted children are measured after the others, so this column gets exactly the height
        // left by the snackbar, spacer and button. Within that bounded height, verticalScroll lets
        // a long body scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            content = content,
        )
        if (snackbarHostState != null) {
            // Takes no room while no message shows.
            SnackbarHost(
                hostState = snackbarHostState,
                snackbar = OnboardingContent.snackbar,
            )
        }
        Spacer(Modifier.height(16.dp))
        // buttonColors here sets only the enabled container and content colors, so with ctaEnabled
        // false the button falls back to Material's default disabled colors.
        Button(
            onClick = onCta,
            enabled = ctaEnabled,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = PullBackColors.accent,
                contentColor = PullBackColors.bg,
            ),
        ) { Text(ctaLabel) }
    }
}

/**
 * Shared headline style for page titles; WelcomePage skips it and sets its question in
 * displaySmall instead.
 */
@Composable
private fun PageTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.headlineMedium,
        color = PullBackColors.text,
    )
}

/**
 * Opens with 48 dp of space, twice the 24 dp the later pages use, and has no PageTitle: the
 * question serves as the heading.
 */
@Composable
private fun WelcomePage(onNext: () -> Unit) {
    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_welcome_cta),
        onCta = onNext,
    ) {
        Spacer(Modifier.height(48.dp))
        Text(
            text = stringResource(R.string.onboarding_welcome_question),
            style = MaterialTheme.typography.displaySmall,
            color = PullBackColors.text,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.onboarding_welcome_tagline),
            style = MaterialTheme.typography.bodyLarge,
            color = PullBackColors.textSecondary,
        )
    }
}

/**
 * Headline, accent subline, then body; the subline is the only accent-colored text on the page.
 */
@Composable
private fun OriginPage(onNext: () -> Unit) {
    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_origin_cta),
        onCta = onNext,
    ) {
        Spacer(Modifier.height(24.dp))
        PageTitle(stringResource(R.string.onboarding_origin_headline))
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_origin_subline),
            style = MaterialTheme.typography.titleMedium,
            color = PullBackColors.accent,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.onboarding_origin_body),
            style = MaterialTheme.typography.bodyLarge,
            color = PullBackColors.textSecondary,
        )
    }
}

/**
 * Three StatCards 12 dp apart, then a small dim footer; the resources come in numbered title/body
 * pairs, 1 to 3.
 */
@Composable
private fun SciencePage(onNext: () -> Unit) {
    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_science_cta),
        onCta = onNext,
    ) {
        Spacer(Modifier.height(24.dp))
        PageTitle(stringResource(R.string.onboarding_science_title))
        Spacer(Modifier.height(20.dp))
        StatCard(
            title = stringResource(R.string.onboarding_science_stat1_title),
            body = stringResource(R.string.onboarding_science_stat1_body),
        )
        Spacer(Modifier.height(12.dp))
        StatCard(
            title = stringResource(R.string.onboarding_science_stat2_title),
            body = stringResource(R.string.onboarding_science_stat2_body),
        )
        Spacer(Modifier.height(12.dp))
        StatCard(
            title = stringResource(R.string.onboarding_science_stat3_title),
            body = stringResource(R.string.onboarding_science_stat3_body),
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.onboarding_science_footer),
            style = MaterialTheme.typography.bodySmall,
            color = PullBackColors.textDim,
        )
    }
}

/** One research figure: the figure large in accent, its explanation below. */
@Composable
private fun StatCard(title: String, body: String) {
    // fillMaxWidth makes every card span the page, so the three cards line up whatever their text
    // length.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = PullBackColors.surface),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = PullBackColors.accent,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
                color = PullBackColors.textSecondary,
            )
        }
    }
}

/**
 * The option list is rebuilt on each composition, but its ids are fixed strings, so selectedId
 * still matches an option after recomposition or a locale change.
 */
@Composable
private fun GoalPage(onNext: () -> Unit) {
    val options = listOf(
        GoalOption("all", stringResource(R.string.onboarding_goal_all), Icons.Filled.Star),
        GoalOption("instagram", stringResource(R.string.onboarding_goal_instagram), Icons.Filled.Favorite),
        GoalOption("tiktok", stringResource(R.string.onboarding_goal_tiktok), Icons.Filled.Face),
        GoalOption("youtube", stringResource(R.string.onboarding_goal_youtube), Icons.Filled.PlayArrow),
    )
    // Only shapes this page; nothing stores the answer.
    var selectedId by remember { mutableStateOf(options.first().id) }

    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_continue),
        onCta = onNext,
    ) {
        Spacer(Modifier.height(24.dp))
        // A 12 dp spacer follows every row, the last included, so the body ends with a gap above
        // the CTA area.
        options.forEach { option ->
            GoalRow(
                option = option,
                selected = option.id == selectedId,
                onClick = { selectedId = option.id },
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Modifier order matters here. clip comes before background and clickable, so the fill and the
 * press ripple both take the rounded shape, while border draws its own outline. padding comes
 * last, so it sits inside the clickable area and the whole card, padding included, responds to a
 * tap.
 */
@Composable
private fun GoalRow(option: GoalOption, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) PullBackColors.accentSoft else PullBackColors.surface)
            .border(
                width = 1.dp,
                color = if (selected) PullBackColors.accent else PullBackColors.border,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative: the label next to it says the same.
        Icon(
            imageVector = option.icon,
            contentDescription = null,
            tint = if (selected) PullBackColors.accent else PullBackColors.textSecondary,
        )
        Spacer(Modifier.width(16.dp))
        Text(
            text = option.label,
            style = MaterialTheme.typography.bodyLarge,
            color = PullBackColors.text,
        )
    }
}

/**
 * Four TitledRows with no spacers between them, since each row supplies its own 16 dp bottom
 * padding.
 */
@Composable
private fun WhyHealthierPage(onNext: () -> Unit) {
    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_whyhealthier_cta),
        onCta = onNext,
    ) {
        Spacer(Modifier.height(24.dp))
        PageTitle(stringResource(R.string.onboarding_whyhealthier_title))
        Spacer(Modifier.height(20.dp))
        TitledRow(
            title = stringResource(R.string.onboarding_whyhealthier_row1_title),
            body = stringResource(R.string.onboarding_whyhealthier_row1_body),
        )
        TitledRow(
            title = stringResource(R.string.onboarding_whyhealthier_row2_title),
            body = stringResource(R.string.onboarding_whyhealthier_row2_body),
        )
        TitledRow(
            title = stringResource(R.string.onboarding_whyhealthier_row3_title),
            body = stringResource(R.string.onboarding_whyhealthier_row3_body),
        )
        TitledRow(
            title = stringResource(R.string.onboarding_whyhealthier_row4_title),
            body = stringResource(R.string.onboarding_whyhealthier_row4_body),
        )
    }
}

/** A bold title over a secondary body, with room below for the next row. */
@Composable
private fun TitledRow(title: String, body: String) {
    // The bottom padding lives on the row, so stacked TitledRows get even spacing, and the last
    // row also leaves 16 dp below it.
    Column(modifier = Modifier.padding(bottom = 16.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = PullBackColors.text,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
            color = PullBackColors.textSecondary,
        )
    }
}

/**
 * Each step passes only a title, so NumberedStep leaves out its body text and the spacer above it.
 */
@Composable
private fun WhatItDoesPage(onNext: () -> Unit) {
    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_whatitdoes_cta),
        onCta = onNext,
    ) {
        Spacer(Modifier.height(24.dp))
        PageTitle(stringResource(R.string.onboarding_whatitdoes_title))
        Spacer(Modifier.height(20.dp))
        NumberedStep(number = 1, title = stringResource(R.string.onboarding_whatitdoes_step1))
        NumberedStep(number = 2, title = stringResource(R.string.onboarding_whatitdoes_step2))
        NumberedStep(number = 3, title = stringResource(R.string.onboarding_whatitdoes_step3))
    }
}

/** A step with its number in an accent circle; [body] is left out when null. */
@Composable
private fun NumberedStep(number: Int, title: String, body: String? = null) {
    // The Row keeps its default top alignment, so the number circle lines up with the first line
    // of a title that wraps.
    Row(modifier = Modifier.padding(bottom = 16.dp)) {
        // The circle is fixed at 28 dp and does not grow with the width of the number text.
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(PullBackColors.accentSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = number.toString(),
                style = MaterialTheme.typography.labelLarge,
                color = PullBackColors.accent,
            )
        }
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column the rest of the row, so long titles wrap within it
        // instead of running past the edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = PullBackColors.text,
            )
            if (body != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = PullBackColors.textSecondary,
                )
            }
        }
    }
}

/**
 * Passes the shared comparison lambda straight in as the Card content, so this page only adds the
 * title, spacing and caption around it.
 */
@Composable
private fun WhyUsPage(onNext: () -> Unit) {
    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_whyus_cta),
        onCta = onNext,
    ) {
        Spacer(Modifier.height(24.dp))
        PageTitle(stringResource(R.string.onboarding_whyus_title))
        Spacer(Modifier.height(20.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = PullBackColors.surface),
            content = OnboardingContent.comparisonCard,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.onboarding_whyus_caption),
            style = MaterialTheme.typography.bodySmall,
            color = PullBackColors.textDim,
        )
    }
}

/**
 * Picks the watched apps and the timer. Both start from the stored values; free users are held
 * to [FREE_APP_LIMIT] apps and the free presets, and a refused pick explains itself in a
 * snackbar. Nothing is stored until the CTA.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SetupPage(
    prefs: PreferencesRepository,
    onNext: () -> Unit,
) {
    // Starts false until the stored flag arrives, so a pro user who taps in the first moments is
    // held to the free rules for those taps.
    val isPro by prefs.isPro.collectAsStateWithLifecycle(false)
    val scope = rememberCoroutineScope()
    // Remembered so the same host survives recomposition; showSnack dismisses and shows messages
    // through it, and OnboardingPage places it above the CTA.
    val snackbarHostState = remember { SnackbarHostState() }
    // Shown until the stored values arrive; 15 min is also the repository's own default.
    var chosen by remember { mutableStateOf(CuratedApps.defaultEnabledPackages) }
    var minutes by remember { mutableIntStateOf(TimerPreset.FIFTEEN.minutes) }
    // Any chip tap sets edited, even one that is refused, and from then on the seeding effect
    // below leaves both picks alone.
    var edited by remember { mutableStateOf(false) }
    // Set by the CTA tap and never cleared on this page, which leaves through onNext.
    var saving by remember { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called from the click
    // lambdas that show these messages.
    val freeLimitMessage = stringResource(R.string.onboarding_setup_free_limit_snack)
    val proTimerMessage = stringResource(R.string.onboarding_setup_pro_timer_snack)

    // Seeds the picks once. A tap made before the stored values arrive wins over them.
    LaunchedEffect(prefs) {
        // first() suspends until each flow emits once; the two reads run one after the other, and
        // only then is local state touched.
        val storedPackages = prefs.enabledPackages.first()
        val storedMinutes = prefs.globalTimerMinutes.first()
        // For example, stored apps empty and a stored timer of 30 with no taps yet give the two
        // default apps and 30 min. If any chip was tapped first, both stored values are skipped,
        // not just the one touched.
        if (!edited) {
            // ifEmpty treats an empty stored set as no choice yet, so the page never starts with
            // zero apps chosen.
            chosen = storedPackages.ifEmpty { CuratedApps.defaultEnabledPackages }
            minutes = storedMinutes
        }
    }

    // A local function, recreated on each composition, that captures this page's scope and
    // snackbar host.
    fun showSnack(message: String) {
        // Each call runs in its own coroutine because showSnackbar suspends until the message is
        // dismissed or times out, so the click handler returns at once.
        scope.launch {
            // Drops a message still on screen so repeated taps do not queue up.
            snackbarHostState.currentSnackbarData?.dismiss()
            snackbarHostState.showSnackbar(message)
        }
    }

    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_setup_cta),
        onCta = {
            saving = true
            scope.launch {
                // The two writes run in turn and onNext comes last, because advancing removes this
                // page and cancels its scope; called earlier, it could cut the writes off.
                prefs.setEnabledPackages(chosen)
                prefs.setGlobalTimerMinutes(minutes)
                onNext()
            }
        },
        // Off while saving, so a double tap cannot skip the next page.
        ctaEnabled = !saving,
        snackbarHostState = snackbarHostState,
    ) {
        Spacer(Modifier.height(24.dp))
        PageTitle(stringResource(R.string.onboarding_setup_title))
        Spacer(Modifier.height(20.dp))

        SectionLabel(
            label = stringResource(R.string.onboarding_setup_apps_label),
            caption = stringResource(R.string.onboarding_setup_apps_caption),
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow the curated list order, not the chosen set, so toggling never reorders
            // them.
            CuratedApps.list.forEach { app ->
                val selected = app.packageName in chosen
                SetupChip(
                    label = app.displayName,
                    selected = selected,
                    onClick = {
                        edited = true
                        when {
                            // Branch order matters: a selected app can always be removed, so a
                            // free user at the cap can drop one app and then add another. For
                            // example, with a limit of 2 and two apps chosen, tapping a third
                            // shows the snackbar and leaves chosen unchanged.
                            selected -> chosen = chosen - app.packageName
                            // The >= test also covers a stored set larger than the cap. With three
                            // stored apps, a free user can remove apps but add none until fewer
                            // than two remain.
                            !isPro && chosen.size >= FREE_APP_LIMIT -> showSnack(freeLimitMessage)
                            else -> chosen = chosen + app.packageName
                        }
                    },
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        SectionLabel(
            label = stringResource(R.string.onboarding_setup_timer_label),
            caption = stringResource(R.string.onboarding_setup_timer_caption),
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A pro preset tapped by a free user leaves minutes unchanged. A stored value that
            // matches no preset selects no chip but is still written back by the CTA.
            TimerPreset.entries.forEach { preset ->
                SetupChip(
                    label = "${preset.minutes} min",
                    selected = minutes == preset.minutes,
                    onClick = {
                        edited = true
                        if (preset.isPro && !isPro) {
                            showSnack(proTimerMessage)
                        } else {
                            minutes = preset.minutes
                        }
                    },
                )
            }
        }
    }
}

/**
 * Emits its texts straight into the caller's column with no wrapper; the trailing 12 dp spacer
 * separates the caption from the chips that follow.
 */
@Composable
private fun SectionLabel(label: String, caption: String) {
    Text(
        text = label,
        style = MaterialTheme.typography.titleMedium,
        color = PullBackColors.text,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = caption,
        style = MaterialTheme.typography.bodySmall,
        color = PullBackColors.textSecondary,
    )
    Spacer(Modifier.height(12.dp))
}

/**
 * Unlike the per-app timer dialog's chips, these also set the unselected container to the surface
 * color.
 */
@Composable
private fun SetupChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = PullBackColors.surface,
            labelColor = PullBackColors.text,
            selectedContainerColor = PullBackColors.accent,
            selectedLabelColor = PullBackColors.bg,
        ),
    )
}

/**
 * Formats lockout_body_format with a fixed example minute count and app name, so the preview text
 * is the same whatever the setup page stored.
 */
@Composable
private fun LockoutPreviewPage(onNext: () -> Unit) {
    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_get_started),
        onCta = onNext,
    ) {
        Spacer(Modifier.height(24.dp))
        // A small copy of the lockout screen, with an example app and time.
        val shape = RoundedCornerShape(20.dp)
        // clip before background and border after it round the box's corners; the 40 dp vertical
        // padding sets its height around the two texts.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(PullBackColors.bg)
                .border(1.dp, PullBackColors.border, shape)
                .padding(horizontal = 24.dp, vertical = 40.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = stringResource(R.string.lockout_title),
                    style = MaterialTheme.typography.headlineLarge,
                    color = PullBackColors.accent,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.lockout_body_format, 10, "Instagram"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = PullBackColors.textSecondary,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(
            text = stringResource(R.string.onboarding_lockout_preview_body),
            style = MaterialTheme.typography.bodyLarge,
            color = PullBackColors.textSecondary,
        )
    }
}

/**
 * The only page whose CTA calls onGetStarted instead of advancing the index, so its button ends
 * the flow.
 */
@Composable
private fun PermissionsIntroPage(onGetStarted: () -> Unit) {
    OnboardingPage(
        ctaLabel = stringResource(R.string.onboarding_permissions_cta),
        onCta = onGetStarted,
    ) {
        Spacer(Modifier.height(24.dp))
        PageTitle(stringResource(R.string.onboarding_permissions_title))
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_permissions_subtitle),
            style = MaterialTheme.typography.bodyLarge,
            color = PullBackColors.textSecondary,
        )
        Spacer(Modifier.height(20.dp))
        // Every step here passes a body, so NumberedStep shows secondary text and a 4 dp gap under
        // each title.
        NumberedStep(
            number = 1,
            title = stringResource(R.string.onboarding_permissions_step1_title),
            body = stringResource(R.string.onboarding_permissions_step1_body),
        )
        NumberedStep(
            number = 2,
            title = stringResource(R.string.onboarding_permissions_step2_title),
            body = stringResource(R.string.onboarding_permissions_step2_body),
        )
        NumberedStep(
            number = 3,
            title = stringResource(R.string.onboarding_permissions_step3_title),
            body = stringResource(R.string.onboarding_permissions_step3_body),
        )
        NumberedStep(
            number = 4,
            title = stringResource(R.string.onboarding_permissions_step4_title),
            body = stringResource(R.string.onboarding_permissions_step4_body),
        )
    }
}
