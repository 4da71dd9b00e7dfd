/*
 * Keeps two composable lambdas as vals of one object. The first is a snackbar renderer that
 * applies the app's rounded shape and colors to whatever SnackbarData it receives. The second is
 * the body of the comparison card that WhyUsPage places inside its Card: a header row of four
 * labels, a divider, then four ComparisonRowData rows whose cells hold only the check, dash or
 * partial mark strings. All text comes from string resources read on every composition of the
 * card, so it follows the current locale. Each row's isUs flag switches that row's name and last
 * cell to accent and bold.
 */
package com.torreto.app.ui.screens.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torreto.app.R
import com.torreto.app.ui.theme.PullBackColors

/**
 * Contents of the onboarding screen that capture nothing: the app-styled snackbar and the
 * comparison card.
 */
internal object OnboardingContent {
    /** Snackbar styled with the app colors. */
    internal val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            data,
            shape = RoundedCornerShape(12.dp),
            containerColor = PullBackColors.surfaceRaised,
            contentColor = PullBackColors.text,
            actionColor = PullBackColors.accent,
            actionContentColor = PullBackColors.accent,
        )
    }

    /** Content of the comparison card. */
    internal val comparisonCard: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            // Header row
            Row(modifier = Modifier.fillMaxWidth()) {
                // The column weights 1.4, 1, 1.2 and 1.2 (sum 4.8) must match the data-row weights
                // below, or headers and cells drift out of line. The name column gets 1.4 / 4.8 ≈
                // 29% of the width, reminders about 21%, and each of the other two 25%.
                Text(
                    text = stringResource(R.string.onboarding_whyus_col_feature),
                    modifier = Modifier.weight(1.4f),
                    style = MaterialTheme.typography.labelSmall,
                    color = PullBackColors.textDim,
                )
                // Header cells use labelSmall in the dim color, while data cells use bodySmall in
                // the secondary color. The three mark columns center their text so a single mark
                // sits under the middle of its label. The name header sets no textAlign and starts
                // at the left edge, like the names below it.
                Text(
                    text = stringResource(R.string.onboarding_whyus_col_reminders),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = PullBackColors.textDim,
                    textAlign = TextAlign.Center,
                )
                // Weight fixes each cell's width as a share of the row, so a long label wraps
                // inside its column instead of widening it, and the row grows to its tallest
                // label. On a 300 px row, pre-launch and mid-session take 75 px each and reminders
                // 62.5 px.
                Text(
                    text = stringResource(R.string.onboarding_whyus_col_prelaunch),
                    modifier = Modifier.weight(1.2f),
                    style = MaterialTheme.typography.labelSmall,
                    color = PullBackColors.textDim,
                    textAlign = TextAlign.Center,
                )
                // With no verticalAlignment given, the header Row aligns its children to the top.
                // If one label wraps to two lines, the single-line labels stay at the top rather
                // than centring beside it.
                Text(
                    text = stringResource(R.string.onboarding_whyus_col_midsession),
                    modifier = Modifier.weight(1.2f),
                    style = MaterialTheme.typography.labelSmall,
                    color = PullBackColors.textDim,
                    textAlign = TextAlign.Center,
                )
            }

            // This divider uses Border, while the dividers between data rows use BorderSubtle, so
            // the line under the header is styled apart from them.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = PullBackColors.border,
            )

            // Data rows
            val rows = listOf(
                ComparisonRowData(
                    name = stringResource(R.string.onboarding_whyus_row_digital_wellbeing),
                    reminders = stringResource(R.string.onboarding_whyus_check),
                    preLaunch = stringResource(R.string.onboarding_whyus_dash),
                    midSession = stringResource(R.string.onboarding_whyus_dash),
                    isUs = false,
                ),
                ComparisonRowData(
                    name = stringResource(R.string.onboarding_whyus_row_one_sec),
                    reminders = stringResource(R.string.onboarding_whyus_dash),
                    preLaunch = stringResource(R.string.onboarding_whyus_check),
                    midSession = stringResource(R.string.onboarding_whyus_dash),
                    isUs = false,
                ),
                ComparisonRowData(
                    name = stringResource(R.string.onboarding_whyus_row_opal),
                    reminders = stringResource(R.string.onboarding_whyus_check),
                    preLaunch = stringResource(R.string.onboarding_whyus_check),
                    midSession = stringResource(R.string.onboarding_whyus_partial),
                    isUs = false,
                ),
                ComparisonRowData(
                    name = stringResource(R.string.onboarding_whyus_row_pullback),
                    reminders = stringResource(R.string.onboarding_whyus_dash),
                    preLaunch = stringResource(R.string.onboarding_whyus_dash),
                    midSession = stringResource(R.string.onboarding_whyus_check),
                    isUs = true,
                ),
            )

            // Dividers go only between data rows (index > 0), so four rows get three subtle
            // dividers. The header divider above already separates the first row, and one here
            // would double it.
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    // Each divider has 8 dp of padding above and below, the same as the header
                    // divider, so the gap between two data rows matches the gap between the header
                    // and the first row. Dividers are emitted before their row, so the table ends
                    // on a row with no trailing line, and a fifth row would add a fourth divider
                    // with no other change.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = PullBackColors.borderSubtle,
                    )
                }
                // CenterVertically keeps the short marks centered beside a name that may wrap onto
                // two lines. The header row does not set this alignment.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Accent color and bold mark the row with isUs set, and the list holds exactly
                    // one such row.
                    Text(
                        text = row.name,
                        modifier = Modifier.weight(1.4f),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (row.isUs) PullBackColors.accent else PullBackColors.text,
                        fontWeight = if (row.isUs) FontWeight.Bold else FontWeight.Normal,
                    )
                    // Weight 1f matches the reminders header column.
                    Text(
                        text = row.reminders,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = PullBackColors.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                    // Weight 1.2f matches the pre-launch header column.
                    Text(
                        text = row.preLaunch,
                        modifier = Modifier.weight(1.2f),
                        style = MaterialTheme.typography.bodySmall,
                        color = PullBackColors.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                    // Only this cell and the name cell change with isUs. Reminders and pre-launch
                    // stay TextSecondary for every row, so the marked row stands out in the
                    // mid-session column alone.
                    Text(
                        text = row.midSession,
                        modifier = Modifier.weight(1.2f),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (row.isUs) PullBackColors.accent else PullBackColors.textSecondary,
                        fontWeight = if (row.isUs) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
