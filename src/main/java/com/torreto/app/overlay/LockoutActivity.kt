package com.torreto.app.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torreto.app.ui.theme.PullBackColors

import kotlinx.coroutines.delay

private val FIRST_LOCKOUT_HEADLINES = listOf(
    "Pulled back.",
    "Time's up.",
    "We got you.",
    "Back you go.",
    "Out you come.",
    "That's a wrap.",
)

/**
 * Counts 0, 1 and 2 get their own copy; 3 or more, and any negative value, fall through to the
 * last message.
 */
private fun copyForTapCount(priorTapCount: Int): LockoutCopy = when (priorTapCount) {
    0 -> LockoutCopy(FIRST_LOCKOUT_HEADLINES.random(), "Tap for 30 more seconds")
    1 -> LockoutCopy("Back again.", "Tap for 30 more. We see you.")
    2 -> LockoutCopy("Three times.", "One more tap and you're home. Bro.")
    else -> LockoutCopy("We tried.", "This one's on you. Tap to head home.")
}

/**
 * Full-screen lockout view. Shows for 2 seconds, then calls [onSendHome].
 * Tapping anywhere on the screen calls [onTap].
 */
@Composable
internal fun LockoutScreen(
    site: String,
    minutes: Int,
    tapCount: Int,
    onSendHome: () -> Unit,
    onTap: () -> Unit,
) {
    // Keyed on Unit, so the 2-second countdown starts once per entry into composition; later
    // tapCount changes don't restart it.
    LaunchedEffect(Unit) {
        delay(2000)
        onSendHome()
    }

    // Keyed on tapCount so the random first headline stays fixed across recompositions and is
    // redrawn only when the count changes.
    val copy = remember(tapCount) { copyForTapCount(tapCount) }

    // The tap target is clickable without any ripple indication.
    val noRippleTapSource = remember { MutableInteractionSource() }
    // Escalates with tapCount: 0 accent, 1 warning, 2 or more error; the divider below reuses this
    // color.
    val headlineColor = when (tapCount) {
        0 -> PullBackColors.accent
        1 -> PullBackColors.warning
        else -> PullBackColors.error
    }
    // fillMaxSize plus clickable makes the whole screen one tap target.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PullBackColors.bg.copy(alpha = 0.92f))
            .clickable(
                interactionSource = noRippleTapSource,
                indication = null,
                onClick = onTap,
            ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = copy.headline,
                style = MaterialTheme.typography.displayLarge,
                color = headlineColor,
            )
            Spacer(Modifier.height(12.dp))
            // The "2" here must stay in step with the 2000 ms delay above.
            Text(
                text = "$minutes min on $site. Sending you home in 2.",
                style = MaterialTheme.typography.bodyLarge,
                color = PullBackColors.textSecondary,
            )
            Spacer(Modifier.height(24.dp))
            Box(
                modifier = Modifier
                    .height(2.dp)
                    .background(headlineColor),
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = copy.tapHint,
                style = MaterialTheme.typography.bodySmall,
                color = PullBackColors.textDim,
            )
        }
    }
}
