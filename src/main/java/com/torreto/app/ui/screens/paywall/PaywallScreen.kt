/*
 * Renders a scrollable screen that offers three purchase options, lets the user pick one, and
 * passes the chosen option to a callback when the main button is pressed. PaywallScreen owns the
 * only selection state. Each PlanCard gets just a selected flag and a click handler that writes
 * back to that state, so the cards hold no state of their own. FeatureRow draws the checkmarked
 * lines of the feature list. Leaving the screen goes through onBack, from both the top-bar arrow
 * and the dismiss button, and no purchase is carried out here.
 */
package com.torreto.app.ui.screens.paywall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torreto.app.R
import com.torreto.app.ui.theme.PullBackColors
import kotlinx.coroutines.launch

/**
 * onPurchaseStart defaults to an empty lambda, so a caller that leaves it out gets a main button
 * that does nothing visible.
 */
@Composable
fun PaywallScreen(
    onBack: () -> Unit,
    onPurchaseStart: (Plan) -> Unit = {},
) {
    // Starts on Annual, so the main button always has a plan to report even if no card is tapped.
    // Because the state is saveable, the choice survives recreation such as rotation rather than
    // resetting to Annual.
    var selected by rememberSaveable { mutableStateOf(Plan.Annual) }
    // Click handlers are not coroutines, but showSnackbar suspends, so it needs this scope. The
    // scope is bound to the composition and is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Remembering the host keeps the same instance across recompositions; a fresh host on each
    // pass would lose a snackbar that is queued or showing.
    val snackbarHostState = remember { SnackbarHostState() }

    // The Scaffold's content padding is applied to the Column before verticalScroll, so scrolled
    // content stays clear of the top bar instead of sliding under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.paywall_back)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PullBackColors.bg,
                ),
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState, snackbar = { data -> Snackbar(data) })
        },
        containerColor = PullBackColors.bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(8.dp))

            // Hero mark
            Icon(
                painter = painterResource(id = R.drawable.ic_notification),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = PullBackColors.accent,
            )
            Spacer(Modifier.height(16.dp))

            Text(
                stringResource(R.string.paywall_title),
                color = PullBackColors.text,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.paywall_subtitle),
                color = PullBackColors.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(20.dp))

            // The rounded background is drawn before the inner padding, so the tinted area covers
            // the text plus its 14dp and 10dp margins.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PullBackColors.successSoft, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(
                    stringResource(R.string.paywall_trial_banner),
                    color = PullBackColors.success,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(20.dp))

            // Each card's flag is an equality test against the one state value, so exactly one
            // card is highlighted at a time. Tapping the card that is already selected writes the
            // same value and changes nothing.
            PlanCard(
                plan = Plan.Annual,
                selected = selected == Plan.Annual,
                onClick = { selected = Plan.Annual },
                title = stringResource(R.string.paywall_plan_annual),
                price = stringResource(R.string.paywall_plan_annual_price),
                perMonth = stringResource(R.string.paywall_plan_annual_per_month),
                badge = stringResource(R.string.paywall_plan_annual_badge),
            )
            Spacer(Modifier.height(8.dp))
            // Passing null for badge makes PlanCard skip the whole badge block, including its
            // spacer, rather than drawing an empty pill.
            PlanCard(
                plan = Plan.Monthly,
                selected = selected == Plan.Monthly,
                onClick = { selected = Plan.Monthly },
                title = stringResource(R.string.paywall_plan_monthly),
                price = stringResource(R.string.paywall_plan_monthly_price),
                perMonth = stringResource(R.string.paywall_plan_monthly_per_month),
                badge = null,
            )
            Spacer(Modifier.height(8.dp))
            PlanCard(
                plan = Plan.Lifetime,
                selected = selected == Plan.Lifetime,
                onClick = { selected = Plan.Lifetime },
                title = stringResource(R.string.paywall_plan_lifetime),
                price = stringResource(R.string.paywall_plan_lifetime_price),
                perMonth = stringResource(R.string.paywall_plan_lifetime_per_month),
                badge = null,
            )
            Spacer(Modifier.height(28.dp))

            Text(
                stringResource(R.string.paywall_features_heading),
                color = PullBackColors.text,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(10.dp))
            FeatureRow(stringResource(R.string.paywall_feature_apps))
            FeatureRow(stringResource(R.string.paywall_feature_per_app))
            FeatureRow(stringResource(R.string.paywall_feature_schedules))
            FeatureRow(stringResource(R.string.paywall_feature_countdown))
            FeatureRow(stringResource(R.string.paywall_feature_stats))
            FeatureRow(stringResource(R.string.paywall_feature_lockout))

            Spacer(Modifier.height(24.dp))

            // The lambda reads the delegated state when the click happens, so it reports the plan
            // highlighted at that moment, not the one from an earlier composition.
            Button(
                onClick = { onPurchaseStart(selected) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PullBackColors.cta,
                    contentColor = PullBackColors.bg,
                ),
            ) {
                Text(
                    stringResource(R.string.paywall_cta),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(12.dp))
            // SpaceBetween puts the two text buttons at opposite edges of the full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Restore is not available yet; only a notice is shown.
                TextButton(onClick = {
                    scope.launch {
                        snackbarHostState.showSnackbar("Restore purchase ships with V1.1 once Play Billing is wired.")
                    }
                }) { Text(stringResource(R.string.paywall_restore)) }
                // Dismiss calls the same onBack as the top-bar arrow, so both leave the screen the
                // same way.
                TextButton(onClick = onBack) { Text(stringResource(R.string.paywall_dismiss)) }
            }

            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.paywall_no_ads),
                color = PullBackColors.textDim,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Draws one selectable option card; every visual change between the selected and unselected states
 * comes from the selected flag.
 */
@Composable
private fun PlanCard(
    plan: Plan,
    selected: Boolean,
    onClick: () -> Unit,
    title: String,
    price: String,
    perMonth: String,
    badge: String?,
) {
    // Selected cards use the accent colours for border and fill; unselected ones fall back to the
    // neutral border and surface colours.
    val borderColor = if (selected) PullBackColors.accent else PullBackColors.border
    val background = if (selected) PullBackColors.accentSoft else PullBackColors.surface
    // Modifier order matters here. The border wraps the background, so the outline is drawn over
    // the fill. Clickable comes before padding, so the whole card, margins included, reacts to
    // taps and shows the ripple.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(14.dp),
            )
            .background(background, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all width the price does not need, which keeps the
                // price at the right edge. A long title wraps instead of pushing the price out.
                Text(
                    title,
                    color = PullBackColors.text,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The price alone switches to the accent colour when selected, matching the
                // border.
                Text(
                    price,
                    color = if (selected) PullBackColors.accent else PullBackColors.text,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                perMonth,
                color = PullBackColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The badge appears only when a string is given; in this file, only the Annual card
            // passes one.
            if (badge != null) {
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .background(PullBackColors.accent, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    Text(
                        badge,
                        color = PullBackColors.bg,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Draws one feature line as a check icon followed by text that can wrap across the remaining
 * width.
 */
@Composable
private fun FeatureRow(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(20.dp).padding(top = 2.dp),
            tint = PullBackColors.accent,
        )
        // A fixed 12dp gap keeps every feature text starting at the same horizontal position,
        // whatever its length.
        Spacer(Modifier.width(12.dp))
        Text(
            text,
            color = PullBackColors.text,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
