/*
 * Starts the whole app under Robolectric and drives it through Compose semantics. start() launches
 * the app with reset preferences, waits for the welcome question, prints every text on the first
 * screen, saves a screenshot to target/screenshots/start.png and asserts that the welcome text is
 * there. The second test launches as an onboarded user and walks through Home, Settings, Debug and
 * Permissions, pressing back through the activity's OnBackPressedDispatcher. After each step it
 * waits for a known text, which shows which screen back returned to. The empty compose rule does
 * not launch an activity of its own, so launchApp must run before any wait.
 */
package com.torreto.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.torreto.app.TestSupport.launchApp
import com.torreto.app.TestSupport.waitForText
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J1: the app's start and its routing. The README's start command runs [start]. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * NATIVE graphics mode lets Robolectric render real pixels, which captureToImage needs to
     * produce a meaningful screenshot.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        // use closes FeedbackStub when the block ends, even if the assertion fails, and
        // preferences are reset before launch so the app starts at onboarding.
        TestSupport.FeedbackStub().use { stub ->
            TestSupport.resetPrefs()
            launchApp()
            val welcome = TestSupport.context.getString(R.string.onboarding_welcome_question)
            rule.waitForText(welcome)
            // A node can carry several Text fragments, so flatMap flattens them before each is
            // turned into a plain string.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            println("PullBack started (feedback stand-in at ${stub.baseUrl}). First screen:")
            texts.distinct().forEach { println("  $it") }
            // The ARGB_8888 copy makes getPixels return packed ARGB ints, the same layout setRGB
            // expects for TYPE_INT_ARGB, so the array passes across unchanged.
            val bitmap = rule.onRoot().captureToImage().asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val out = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
            out.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
            // mkdirs creates target/screenshots when it is missing, so ImageIO.write has a
            // directory to write into.
            val file = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
            ImageIO.write(out, "png", file)
            println("Screenshot: ${file.absolutePath}")
            assertTrue(welcome in texts)
        }
    }

    @Test
    fun onboardedUserOpensOnHomeAndBackFollowsBackHandler() {
        TestSupport.onboarded()
        val scenario = launchApp()
        rule.waitForText("Pull-back timer")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("Debug")
        rule.onNodeWithText("Debug").performScrollTo().performClick()
        rule.waitForText("not running")
        // Back from Debug is expected to land on Settings, which the Restart onboarding entry
        // confirms.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Restart onboarding")
        // Permissions opened from Settings goes back to Settings, not to the onboarding.
        rule.onNodeWithText("Permissions").performScrollTo().performClick()
        rule.waitForText("A few permissions")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Restart onboarding")
        // A second back from Settings has to reach Home, the screen the app opened on.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Pull-back timer")
    }
}
