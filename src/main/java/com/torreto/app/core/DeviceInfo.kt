/*
 * Collects version, device and today's usage figures into one value for feedback payloads.
 * snapshot reads the package manager and the Build constants, copies three fields from the given
 * TodayStats, and stamps the current instant in ISO-8601 UTC form.
 */
package com.torreto.app.core

import android.content.Context
import android.os.Build
import java.time.Instant
import org.json.JSONArray

/** Device and usage context attached to every feedback item. */
data class DeviceInfo(
    val appVersion: String,
    val androidVersion: String,
    val device: String,
    val installedMonitoredApps: JSONArray,
    val todaySaves: Int,
    val timerMinutes: Int,
    val serviceEnabled: Boolean,
    val timestamp: String,
) {
    companion object {
        fun snapshot(context: Context, stats: TodayStats, enabledPackages: Set<String>): DeviceInfo {
            val pm = context.packageManager
            // getApplicationInfo throws when a package is not installed, so each failure drops
            // that package. For example, three enabled packages with one removed leave two, which
            // are then sorted into the JSON array.
            val installed = enabledPackages.filter { runCatching { pm.getApplicationInfo(it, 0) }.isSuccess }
            return DeviceInfo(
                appVersion = runCatching { pm.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "unknown",
                androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                device = "${Build.MANUFACTURER} ${Build.MODEL}",
                installedMonitoredApps = JSONArray(installed.sorted()),
                todaySaves = stats.savesToday,
                timerMinutes = stats.timerMinutes,
                serviceEnabled = stats.isServiceEnabled,
                timestamp = Instant.now().toString(),
            )
        }
    }
}
