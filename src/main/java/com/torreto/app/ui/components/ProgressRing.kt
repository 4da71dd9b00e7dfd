/*
 * Draws a circular gauge on a Canvas that fills the Box, and the Box centres the label over it.
 * Two arcs share one inset rectangle: the full track circle in the border color is drawn first,
 * then the accent arc, which appears on top because it is drawn later.
 */
package com.torreto.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.torreto.app.ui.theme.PullBackColors

/**
 * A track circle with an accent arc over it for [progress] (0..1, clamped), clockwise from the top,
 * and [centerText] centred inside.
 */
@Composable
fun ProgressRing(
    progress: Float,
    size: Dp,
    strokeWidth: Dp,
    centerText: String,
    centerTextStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = strokeWidth.toPx()
            // The stroke is centred on the arc's path, so the arc is inset by half of it.
            val topLeft = Offset(stroke / 2, stroke / 2)
            // For example, a 100 px canvas with an 8 px stroke gives a 92 x 92 rectangle at (4,
            // 4), so the stroke's outer edge meets the canvas edge.
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            drawArc(
                color = PullBackColors.border,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke),
            )
            // Angles run clockwise from the 3 o'clock direction, so -90 starts at 12 o'clock.
            // Progress 0.25 sweeps 90 degrees, and 1.5 clamps to a full 360.
            drawArc(
                color = PullBackColors.accent,
                startAngle = -90f,
                sweepAngle = 360f * progress.coerceIn(0f, 1f),
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        Text(text = centerText, style = centerTextStyle, color = PullBackColors.text)
    }
}
