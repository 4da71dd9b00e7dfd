/*
 * Estimates the average daily foreground minutes for enabled packages over a recent window and
 * phrases the top results as a sentence. snapshot queries daily usage buckets, totals them per
 * package, averages over the window and attaches a display name. The result is sorted by
 * descending minutes, which is the order summaryLine expects. Any exception inside snapshot is
 * logged and returns an empty list.
 */
package com.torreto.app.core

import android.app.usage.UsageStatsManager
import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit

/**
 * Samples on-device usage for the enabled packages.
 */
object UsageBaseline {
    fun snapshot(
        context: Context,
        enabledPackages: Set<String>,
        days: Int = 7,
    ): List<AppBaseline> = runCatching {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val end = System.currentTimeMillis()
        // The window is days × 24 hours ending now, and the average below divides by days rather
        // than by the number of buckets returned.
        val begin = end - TimeUnit.DAYS.toMillis(days.toLong())
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end)
            ?: return emptyList()
        if (stats.isEmpty()) return emptyList()

        val byPackage = mutableMapOf<String, Long>()
        for (stat in stats) {
            if (stat.packageName !in enabledPackages) continue
            // A package that appears in several daily buckets has its foreground times summed
            // here.
            byPackage[stat.packageName] = (byPackage[stat.packageName] ?: 0L) + stat.totalTimeInForeground
        }

        byPackage.mapNotNull { (packageName, ms) ->
            val avgMinutes = (ms / days / 60_000L).toInt()
            // Integer division drops the remainder, so 350,000 ms over 7 days gives 0 minutes, and
            // that app is left out.
            if (avgMinutes < 1) return@mapNotNull null
            AppBaseline(
                packageName = packageName,
                displayName = displayNameOrPackage(context, packageName),
                avgMinutesPerDay = avgMinutes,
            )
        }.sortedByDescending { it.avgMinutesPerDay }
    }.getOrElse {
        Log.w("PullBack", "UsageBaseline snapshot failed", it)
        emptyList()
    }

    /**
     * Uses the curated name first, then the installed app label, and falls back to the raw package
     * name if the lookup throws.
     */
    private fun displayNameOrPackage(context: Context, packageName: String): String =
        CuratedApps.byPackage(packageName)?.displayName ?: runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        }.getOrDefault(packageName)

    fun summaryLine(baselines: List<AppBaseline>, max: Int = 3): String? {
        if (baselines.isEmpty()) return null
        val parts = baselines.take(max)
            .map { "~${it.avgMinutesPerDay} min/day on ${it.displayName}" }
        // Given three parts, the result is "A, B, and C"; only the first max entries are included.
        return when (parts.size) {
            1 -> parts[0]
            2 -> "${parts[0]} and ${parts[1]}"
            else -> parts.dropLast(1).joinToString(", ") + ", and " + parts.last()
        }
    }
}
