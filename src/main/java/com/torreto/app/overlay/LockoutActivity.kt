/*
 * Blocks a watched app once its time runs out. The service calls launch, which puts the package,
 * label, minutes and prior tap count into the intent, and onCreate reads them back into
 * LockoutScreen. The screen picks its headline, hint and colour from the tap count and starts a
 * two-second timer that ends in sendHome. A tap goes to the running PullBackService, and the count
 * it returns decides whether the activity just closes or also sends the user home. Both the timer
 * and a tap can fire during one lockout, so sendHome checks isFinishing and lets only the first
 * one act.
 */
package com.torreto.app.overlay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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

import com.torreto.app.service.PullBackService
import com.torreto.app.ui.theme.PullBackColors

import kotlinx.coroutines.delay

/**
 * Full-screen lockout over a watched app whose time is up. It shows [LockoutScreen], then sends
 * the user to the home screen; a tap hands over to [PullBackService.handleLockoutTap].
 */
class LockoutActivity : ComponentActivity() {

    companion object {
        /**
         * Keys for the intent extras written by launch and read in onCreate; both sides must use
         * the same constants.
         */
        private const val EXTRA_PACKAGE_NAME = "com.torreto.app.extra.PACKAGE_NAME"
        private const val EXTRA_DISPLAY_NAME = "com.torreto.app.extra.DISPLAY_NAME"
        private const val EXTRA_MINUTES = "com.torreto.app.extra.MINUTES"
        private const val EXTRA_TAP_COUNT = "com.torreto.app.extra.TAP_COUNT"

        /** Started from the service, so it opens in a new task. */
        fun launch(context: Context, packageName: String, displayName: String, minutes: Int, tapCount: Int) {
            val intent = Intent(context, LockoutActivity::class.java).apply {
                // NEW_TASK is required because the caller is not an activity, and CLEAR_TOP clears
                // any activities above an existing LockoutActivity in the task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_PACKAGE_NAME, packageName)
                putExtra(EXTRA_DISPLAY_NAME, displayName)
                putExtra(EXTRA_MINUTES, minutes)
                putExtra(EXTRA_TAP_COUNT, tapCount)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing package becomes an empty string, and the display name falls back to that
        // package, so appName is never null.
        val watchedPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty()
        val displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME) ?: watchedPackage
        // Missing counts default to 0, which selects the first-lockout headline and the accent
        // colour.
        val minutes = intent.getIntExtra(EXTRA_MINUTES, 0)
        val tapCount = intent.getIntExtra(EXTRA_TAP_COUNT, 0)
        setContent {
            LockoutScreen(
                appName = displayName,
                minutes = minutes,
                tapCount = tapCount,
                onSendHome = ::sendHome,
                onTap = { onLockoutTap(watchedPackage) },
            )
        }
    }

    /** A tap that extended the session (the first two) just closes the lockout; later taps send home. */
    private fun onLockoutTap(watchedPackage: String) {
        // Null when no service instance is running; that case, like a returned count of 3 or more,
        // falls through to sendHome.
        val taps = PullBackService.current()?.handleLockoutTap(watchedPackage)
        if (taps != null && taps <= 2) finish() else sendHome()
    }

    private fun sendHome() {
        // A lockout already closed by a tap must not send home when its 2 s delay ends.
        if (isFinishing) return
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Finishing after starting home removes the lockout, and it also makes any later sendHome
        // call return early.
        finish()
    }
}

private val FIRST_LOCKOUT_HEADLINES = listOf(
    "Pulled back.",
    "Time's up.",
    "We got you.",
    "Back you go.",
    "Out you come.",
    "That's a wrap.",
)

/**
 * Maps the number of earlier taps to a text pair: 0, 1 and 2 each have their own copy, and any
 * other value, including a negative one, gets the last pair. Only the 0 case is random.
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
    appName: String,
    minutes: Int,
    tapCount: Int,
    onSendHome: () -> Unit,
    onTap: () -> Unit,
) {
    // Keyed on Unit, so the timer starts once when the screen enters composition and recomposition
    // does not restart it; leaving composition cancels it before onSendHome runs.
    LaunchedEffect(Unit) {
        delay(2000)
        onSendHome()
    }

    // remember keeps the random first headline stable across recompositions and picks a new one
    // only when tapCount changes.
    val copy = remember(tapCount) { copyForTapCount(tapCount) }

    // The tap target is clickable without any ripple indication.
    val noRippleTapSource = remember { MutableInteractionSource() }
    // Uses the same tap counts as copyForTapCount, except that 2 already gets the error colour;
    // for example, tapCount 2 shows "Three times." in error.
    val headlineColor = when (tapCount) {
        0 -> PullBackColors.accent
        1 -> PullBackColors.warning
        else -> PullBackColors.error
    }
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
            // The 2 in this text matches the 2000 ms delay above, so the two must change together.
            Text(
                text = "$minutes min on $appName. Sending you home in 2.",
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
