/*
 * Shows a bug-report form with one required field and two optional ones, then sends it as JSON
 * along with device details collected from the preferences repository. The form's text lives in
 * remembered state, and the submit handler reads it inside a coroutine to build the payload. The
 * handler then posts the payload and moves the screen into a sent or error state. A non-null
 * sentTicket replaces the form with SubmittedConfirmation, and after two seconds the screen calls
 * onBack. FormField and SubmittedConfirmation are stateless helpers that receive all their data
 * from the caller.
 */
package com.torreto.app.ui.screens.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BugReportScreen(
    prefs: PreferencesRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Only what must be non-blank before submitting; expected and steps may stay empty and are
    // then left out of the payload.
    var what by remember { mutableStateOf("") }
    var expected by remember { mutableStateOf("") }
    var steps by remember { mutableStateOf("") }

    // sending blocks duplicate submits and changes the button label; sentTicket switches the
    // screen to the confirmation; errorMsg holds the last failure text and is cleared at the start
    // of each new attempt.
    var sending by remember { mutableStateOf(false) }
    var sentTicket by remember { mutableStateOf<String?>(null) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Report a bug") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PullBackColors.bg),
            )
        },
        containerColor = PullBackColors.bg,
    ) { padding ->
        if (sentTicket != null) {
            SubmittedConfirmation(
                ticket = sentTicket!!,
                kind = "bug",
                padding = padding,
            )
            // Keyed on sentTicket, so the delay starts once per ticket value. If the screen leaves
            // composition before two seconds pass, the effect is cancelled and onBack is not
            // called a second time.
            LaunchedEffect(sentTicket) {
                delay(2_000)
                onBack()
            }
            // Ends the Scaffold content early, so the form below is not composed while the
            // confirmation is shown.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            Text(
                "Tell us what broke. We auto-attach your app version, Android version, " +
                    "device, today's saves, and your timer setting - no content, no PII.",
                style = MaterialTheme.typography.bodySmall,
                color = PullBackColors.textSecondary,
            )

            Spacer(Modifier.height(20.dp))

            FormField(
                label = "What happened *",
                value = what,
                onChange = { what = it },
                placeholder = "I tried to do X but Y happened instead.",
                minLines = 3,
            )

            Spacer(Modifier.height(16.dp))

            FormField(
                label = "What did you expect?",
                value = expected,
                onChange = { expected = it },
                placeholder = "Optional. What should have happened?",
                minLines = 2,
            )

            Spacer(Modifier.height(16.dp))

            FormField(
                label = "Steps to reproduce",
                value = steps,
                onChange = { steps = it },
                placeholder = "Optional. 1. Open … 2. Tap … 3. See …",
                minLines = 3,
            )

            Spacer(Modifier.height(24.dp))

            // The button is disabled until what has non-whitespace text. For example, "   " keeps
            // it disabled because isNotBlank is false.
            val canSubmit = what.isNotBlank() && !sending
            Button(
                onClick = {
                    if (what.isBlank() || sending) return@Button
                    sending = true
                    errorMsg = null
                    scope.launch {
                        // first() suspends until each flow emits and takes only that one value, so
                        // the report holds the stats and package list as they were at submit time.
                        val stats = prefs.todayStats.first()
                        val enabledPackages = prefs.enabledPackages.first()
                        val device = DeviceInfo.snapshot(context, stats, enabledPackages)

                        // Builds {"type":"bug","data":{...}}. The user's text is trimmed, so "
                        // crash  " is sent as "crash".
                        val payload = JSONObject().apply {
                            put("type", "bug")
                            put("data", JSONObject().apply {
                                put("what", what.trim())
                                // Optional fields are added only when they hold non-whitespace
                                // text, so a blank expected means the key is absent, not an empty
                                // string.
                                if (expected.isNotBlank()) put("expected", expected.trim())
                                if (steps.isNotBlank()) put("steps", steps.trim())
                                // Auto-attached device context.
                                put("appVersion", device.appVersion)
                                put("androidVersion", device.androidVersion)
                                put("device", device.device)
                                put("installedMonitoredApps", device.installedMonitoredApps)
                                put("todaySaves", device.todaySaves)
                                put("timerMinutes", device.timerMinutes)
                                put("serviceEnabled", device.serviceEnabled)
                                put("timestamp", device.timestamp)
                            })
                        }

                        val result = Network.postJson(
                            "https://api.example/api/feedback",
                            payload,
                        )
                        // A Success without a ticket still stores the non-null "submitted", so the
                        // confirmation appears and shows that word in place of a ticket.
                        when (result) {
                            is Network.PostResult.Success -> sentTicket = result.ticket ?: "submitted"
                            is Network.PostResult.Failure -> {
                                // Resetting sending enables the button again, so the user can
                                // retry with the same text, which is still in state.
                                sending = false
                                errorMsg = result.message
                            }
                        }
                    }
                },
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PullBackColors.accent,
                    contentColor = PullBackColors.bg,
                    disabledContainerColor = PullBackColors.border,
                    disabledContentColor = PullBackColors.textDim,
                ),
            ) {
                Text(if (sending) "Sending…" else "Submit report")
            }

            // The error stays under the button until the next tap clears it.
            if (errorMsg != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Couldn't send: $errorMsg",
                    style = MaterialTheme.typography.bodySmall,
                    color = PullBackColors.error,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }
    }
}

/**
 * Draws a label above an outlined text field. The value and change callback are passed in by the
 * caller, and minLines sets the field's starting height.
 */
@Composable
fun FormField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    minLines: Int,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = PullBackColors.textSecondary)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            placeholder = { Text(placeholder, color = PullBackColors.textDim) },
            modifier = Modifier.fillMaxWidth(),
            minLines = minLines,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = PullBackColors.text,
                unfocusedTextColor = PullBackColors.text,
                focusedContainerColor = PullBackColors.inputBg,
                unfocusedContainerColor = PullBackColors.inputBg,
                focusedBorderColor = PullBackColors.accent,
                unfocusedBorderColor = PullBackColors.inputBorder,
                cursorColor = PullBackColors.accent,
            ),
        )
    }
}

/**
 * Shows the centred success view inside the Scaffold padding, with an extra 48dp inset. A kind of
 * "bug" selects the bug headline, and any other string selects the feature-request headline. The
 * ticket value is shown as given.
 */
@Composable
fun SubmittedConfirmation(
    ticket: String,
    kind: String,
    padding: PaddingValues,
) {
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The contentDescription is null, so accessibility services skip the icon, and the
        // headline below carries the meaning.
        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = PullBackColors.accent, modifier = Modifier.height(56.dp))
        Spacer(Modifier.height(16.dp))
        Text(
            if (kind == "bug") "Bug reported." else "Feature request received.",
            style = MaterialTheme.typography.headlineMedium,
            color = PullBackColors.text,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Ticket: $ticket",
            style = MaterialTheme.typography.bodyMedium,
            color = PullBackColors.textSecondary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Thanks for helping us make PullBack better.",
            style = MaterialTheme.typography.bodySmall,
            color = PullBackColors.textDim,
        )
    }
}
