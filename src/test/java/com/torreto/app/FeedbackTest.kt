/*
 * Drives the bug-report and feature-request forms from Settings and checks the JSON request that
 * reaches TestSupport.FeedbackStub. openForm seeds known stats and opens a form, submit checks
 * that the button stays disabled while the field is empty and then sends text, and stored reads
 * the one request the stub recorded. The success tests check the confirmation, the ticket and the
 * return to Settings. The failure test posts directly through Network to see the rejection reason,
 * then closes the stub so the form's send fails.
 */
package com.torreto.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torreto.app.TestSupport.context
import com.torreto.app.TestSupport.launchApp
import com.torreto.app.TestSupport.waitForText
import com.torreto.app.core.Network
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.core.PreferencesRepository.Keys
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J11 (bug report) and J12 (feature request), with the feedback stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The seeded saves, timer and service flag come back as fields of the bug payload, so the
     * assertions can match exact values.
     */
    private fun openForm(row: Int) {
        TestSupport.onboarded {
            it[Keys.TODAY_SAVES] = 3
            it[Keys.TODAY_DATE] = LocalDate.now().format(PreferencesRepository.ISO_FMT)
            it[Keys.GLOBAL_TIMER_MINUTES] = 20
            it[Keys.SERVICE_ENABLED] = false
        }
        launchApp()
        rule.waitForText("Pull-back timer")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("Restart onboarding")
        rule.onNodeWithText(context.getString(row)).performScrollTo().performClick()
        // The form counts as open once any editable text field exists.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The button must be disabled while the field is empty and become enabled after typing, before
     * it is clicked.
     */
    private fun submit(button: String, text: String) {
        rule.onNodeWithText(button).performScrollTo().assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        rule.onNodeWithText(button).performScrollTo().assertIsEnabled().performClick()
    }

    /**
     * single() fails unless exactly one request reached the stub, so a duplicate or missing send
     * breaks the test.
     */
    private fun stored(stub: TestSupport.FeedbackStub): JSONObject =
        stub.store.readLines().single().let(::JSONObject)

    @Test
    fun bugReportSendsDeviceInfoAndReturnsToSettings() {
        TestSupport.FeedbackStub().use { stub ->
            openForm(R.string.settings_report_bug)
            // The text is padded with spaces to show that the stored "what" is trimmed.
            submit("Submit report", "  Timer never fired ")
            rule.waitForText("Bug reported.")
            // PB-0001 is the first ticket, since every test builds a fresh stub.
            rule.waitForText("Ticket: PB-0001")
            rule.waitForText("Restart onboarding")
            val item = stored(stub)
            assertEquals("bug", item.getString("type"))
            val data = item.getJSONObject("data")
            assertEquals("Timer never fired", data.getString("what"))
            assertEquals("1.0.0", data.getString("appVersion"))
            assertTrue(data.getString("androidVersion").endsWith("(API 35)"))
            assertTrue(data.getString("device").isNotBlank())
            assertEquals(3, data.getInt("todaySaves"))
            assertEquals(20, data.getInt("timerMinutes"))
            assertEquals(false, data.getBoolean("serviceEnabled"))
            // Instant.parse throws on anything other than an ISO-8601 instant, so the parse itself
            // is the check.
            Instant.parse(data.getString("timestamp"))
        }
    }

    @Test
    fun featureRequestSendsAndReturnsToSettings() {
        TestSupport.FeedbackStub().use { stub ->
            openForm(R.string.settings_request_feature)
            submit("Submit request", "Weekly summary")
            rule.waitForText("Feature request received.")
            rule.waitForText("Ticket: PB-0001")
            rule.waitForText("Restart onboarding")
            val item = stored(stub)
            assertEquals("feature", item.getString("type"))
            assertEquals("Weekly summary", item.getJSONObject("data").getString("description"))
            assertEquals(20, item.getJSONObject("data").getInt("timerMinutes"))
        }
    }

    @Test
    fun sendFailuresCarryTheReason() {
        val stub = TestSupport.FeedbackStub()
        // A bug with an empty data object is refused, and the Failure carries the server's reason
        // text.
        val refused = runBlocking {
            Network.postJson("https://api.example/api/feedback", JSONObject("""{"type":"bug","data":{}}"""))
        }
        assertEquals(Network.PostResult.Failure("what is required"), refused)
        // Closing the stub before the form submits makes the send fail, which drives the error
        // branch below.
        stub.close()

        openForm(R.string.settings_report_bug)
        submit("Submit report", "Crash")
        rule.waitForText("Couldn't send:", substring = true)
        // After a failure the button stays enabled so the user can try again.
        rule.onNodeWithText("Submit report").assertIsEnabled()
    }
}
