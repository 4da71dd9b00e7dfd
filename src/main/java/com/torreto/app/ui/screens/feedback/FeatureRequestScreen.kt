/*
 * Shows a form for requesting a feature and posts it as JSON, together with a device snapshot,
 * through Network.postJson. Five remembered state values drive the screen: the two text fields, a
 * sending flag that locks the button, an error shown under the form, and the ticket returned on
 * success. Submission runs in a coroutine from rememberCoroutineScope. Once a ticket is set, a
 * confirmation replaces the form and the screen calls onBack after two seconds. A failure clears
 * the sending flag so the user can retry with the same text.
 */
package com.torreto.app.ui.screens.feedback

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torreto.app.core.DeviceInfo
import com.torreto.app.core.Network
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.ui.theme.PullBackColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * prefs is read once per submission for stats and enabled packages; onBack serves both the back
 * arrow and the exit after a successful send.
 */
@Composable
fun FeatureRequestScreen(prefs: PreferencesRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var description by remember { mutableStateOf("") }
    var useCase by remember { mutableStateOf("") }
    // True from the tap until a failure; it is never reset on success, so the button stays
    // disabled until the confirmation takes over.
    var sending by remember { mutableStateOf(false) }
    // Non-null only after a successful post: either the server ticket or the fallback "submitted"
    // when the result carries none.
    var sentTicket by remember { mutableStateOf<String?>(null) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PullBackColors.bg),
            )
        },
        containerColor = PullBackColors.bg,
    ) { padding ->
        val currentTicket = sentTicket
        // Copying sentTicket into a local val lets the smart cast to String hold for the call
        // below, which a delegated var does not allow.
        if (currentTicket != null) {
            SubmittedConfirmation(ticket = currentTicket, kind = "feature", padding = padding)
            // Leave the screen shortly after a successful submission.
            LaunchedEffect(currentTicket) {
                // The effect is keyed on the ticket, so the timer starts once per ticket and
                // recomposition does not restart it; leaving composition cancels it.
                delay(2000L)
                onBack()
            }
            // Returning here skips the form, so the Column below is composed only while no ticket
            // exists.
            return@Scaffold
        }

        Column(
            modifier = Modifier.padding(padding).fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            Text(
                text = "What should PullBack do that it doesn't yet? We read every one - even if not all ship.",
                color = PullBackColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(20.dp))

            FormField("Describe the feature *", description, { description = it },
                placeholder = "What would you want PullBack to do?", minLines = 3)

            Spacer(Modifier.height(16.dp))

            FormField("Why? Use case", useCase, { useCase = it },
                placeholder = "Optional. The problem you're trying to solve.", minLines = 3)

            Spacer(Modifier.height(24.dp))

            Button(
                onClick = {
                    if (description.isBlank() || sending) return@Button
                    sending = true
                    errorMsg = null
                    scope.launch {
                        // first() suspends for one value of each flow, so the snapshot reflects
                        // preferences at submit time rather than a live subscription.
                        val stats = prefs.todayStats.first()
                        val enabled = prefs.enabledPackages.first()
                        val ctx = DeviceInfo.snapshot(context, stats, enabled)
                        // Fields nest under data with type set to feature; both texts are trimmed,
                        // and useCase is left out entirely when blank rather than sent empty.
                        val payload = JSONObject().apply {
                            put("type", "feature")
                            put("data", JSONObject().apply {
                                put("description", description.trim())
                                if (useCase.isNotBlank()) put("useCase", useCase.trim())
                                put("appVersion", ctx.appVersion)
                                put("androidVersion", ctx.androidVersion)
                                put("device", ctx.device)
                                put("installedMonitoredApps", ctx.installedMonitoredApps)
                                put("todaySaves", ctx.todaySaves)
                                put("timerMinutes", ctx.timerMinutes)
                                put("serviceEnabled", ctx.serviceEnabled)
                                put("timestamp", ctx.timestamp)
                            })
                        }
                        // Success stores the ticket, which swaps in the confirmation; Failure
                        // re-enables the button and shows the message, keeping the typed text.
                        when (val r = Network.postJson("https://feedback-api.example/api/feedback", payload)) {
                            is Network.PostResult.Success -> sentTicket = r.ticket ?: "submitted"
                            is Network.PostResult.Failure -> { sending = false; errorMsg = r.message }
                        }
                    }
                },
                enabled = description.isNotBlank() && !sending,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PullBackColors.accent,
                    contentColor = PullBackColors.bg,
                    disabledContainerColor = PullBackColors.border,
                    disabledContentColor = PullBackColors.textDim,
                ),
            ) {
                Text(if (sending) "Sending…" else "Submit request")
            }

            // errorMsg is cleared when each new attempt starts, so a stale message disappears as
            // soon as the user retries.
            if (errorMsg != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Couldn't send: $errorMsg",
                    color = PullBackColors.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }
    }
}
