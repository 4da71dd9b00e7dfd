/*
 * Shows one metric as a rounded card on the surface color, stacking an optional icon, a large
 * value and a smaller label from the top-start corner.
 */
package com.torreto.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.torreto.app.ui.theme.PullBackColors

/**
 * The caller's modifier goes only to the outer Card, so size and placement are set from outside
 * while the 20dp inner padding stays fixed.
 */
@Composable
fun KpiCard(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    accent: Color = PullBackColors.accent,
    icon: ImageVector? = null
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = PullBackColors.surface),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With a null icon no space is reserved, since the 8dp gap under it exists only when
            // the icon is drawn; a null contentDescription marks the icon as decorative for
            // accessibility services.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.padding(bottom = 8.dp),
                    tint = accent
                )
            }
            // One accent color tints both the icon and the value.
            Text(
                text = value,
                color = accent,
                style = MaterialTheme.typography.displayMedium,
            )
            // The label's color is fixed and does not follow accent.
            Text(
                text = label,
                color = PullBackColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
