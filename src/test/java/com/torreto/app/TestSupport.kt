/*
 * Gives the Robolectric tests common set-up: the application context, the preference repository,
 * seeding of the preference store, launching the main activity and polling waits. It also
 * registers installed apps with launcher activities in the shadow package manager, and runs an
 * external Python feedback server. Seeding clears the store before a test's own values go in, so a
 * test sees only what it writes. FeedbackStub starts its server process and stores the server's
 * address under the system property named by Network.BASE_URL_PROPERTY.
 */
package com.torreto.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torreto.app.core.Network
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.core.dataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared set-up of the tests: stored preferences, installed apps, the feedback stand-in. */
object TestSupport {
    /**
     * Getters, so each access asks again for the context and repository.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs: PreferencesRepository get() = PreferencesRepository.getInstance(context)

    /** The DataStore outlives one Robolectric test, so each test starts by clearing it. */
    fun resetPrefs(seed: (MutablePreferences) -> Unit = {}) = runBlocking {
        context.dataStore.edit { it.clear(); seed(it) }
        // Returns Unit so callers never see the result of edit.
        Unit
    }

    /** Onboarding done, so the app opens on Home. */
    fun onboarded(seed: (MutablePreferences) -> Unit = {}) =
        resetPrefs { it[PreferencesRepository.Keys.ONBOARDING_DONE] = true; seed(it) }

    fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Installs an app with a launcher activity in Robolectric's package manager. */
    fun installApp(packageName: String, label: String) {
        val pm = shadowOf(context.packageManager)
        // A non-localized label lets listings show the app by that name.
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        // The activity name derives from the package, so "a.b" gets "a.b.Main", and its launcher
        // filter makes the app appear as launchable.
        val activity = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Fetching nodes without asserting means an empty result keeps polling instead of failing.
     */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Polls every 20 ms on wall-clock time and throws IllegalStateException after the limit, so
     * 500 ms sets the deadline 500,000,000 ns ahead.
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** The feedback stand-in of stubs/, on a free local port, with Network pointed at it. */
    class FeedbackStub : AutoCloseable {
        /**
         * Creating and then deleting the temp file leaves a unique path with no file behind it.
         */
        val store: File = File.createTempFile("feedback", ".jsonl").also { it.delete() }
        /**
         * Port 0 lets the operating system choose a free port, and the merged error stream keeps
         * all output on one reader.
         */
        private val process = ProcessBuilder("python3", "stubs/feedback_server.py", "--port", "0", "--store", store.path)
            .redirectErrorStream(true).start()
        /**
         * Blocks until the server prints its first line, then keeps the trimmed text after
         * "listening on ", so "listening on X " yields "X".
         */
        val baseUrl: String = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()

        init {
            // The property is set during construction, before any test code uses the server.
            System.setProperty(Network.BASE_URL_PROPERTY, baseUrl)
        }

        override fun close() {
            // Waiting for exit releases the process and its port before the next test.
            process.destroy()
            process.waitFor()
        }
    }
}
