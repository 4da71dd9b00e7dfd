/*
 * Tracks how long each enabled app stays in the foreground and reports when its per-app or global
 * minute allowance runs out. A caller polls tick, which reads recent usage events, finds the
 * foreground package, adds the finished session of the previous app to a per-package total, and
 * compares that total plus the running session against the limit. tick, extendCurrentSession and
 * the tap counters share plain mutable maps and fields with no locking; only lastState is
 * volatile. An app that was left for more than two minutes starts again from zero when it returns,
 * and its tap count is cleared too.
 */
package com.torreto.app.service

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import com.torreto.app.core.PreferencesRepository
import kotlinx.coroutines.flow.first

class UsageMonitor(
    private val context: Context,
    private val prefs: PreferencesRepository
) {
    private val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

    /**
     * Milliseconds credited per package from finished sessions. tick adds the running session on
     * top of this value without storing it here.
     */
    private val accumulatedMs = mutableMapOf<String, Long>()
    /**
     * The time at which tick saw each enabled package lose the foreground. It decides whether the
     * package's total resets when it comes back.
     */
    private val lastSwitchAwayTime = mutableMapOf<String, Long>()

    private var currentForegroundPackage: String? = null
    /**
     * The timestamp of the event that started the running session, or the time set when a trigger
     * or extension restarted it.
     */
    private var currentSessionStart: Long? = null

    data class State(
        val packageName: String,
        val displayName: String,
        val remainingSeconds: Int,
        val timerMinutes: Int
    )

    data class Trigger(
        val packageName: String,
        val displayName: String,
        val minutes: Int
    )

    @Volatile
    var lastState: State? = null
        private set

    /**
     * Reads the foreground events of the last few seconds, accumulates usage
     * for enabled apps, and returns a [Trigger] if the current foreground app
     * has used up its allowance.
     */
    suspend fun tick(): Trigger? {
        val enabled = prefs.enabledPackages.first()
        val defaultLimit = prefs.globalTimerMinutes.first()
        val overrides = prefs.perAppTimerOverrides.first()

        val now = System.currentTimeMillis()
        // Only the last five seconds are read, so a switch that happened earlier than that before
        // the call is never seen.
        val events = usageStatsManager.queryEvents(now - 5_000, now)
        var lastKnownForeground = currentForegroundPackage
        var lastEventTs = now

        while (events.hasNextEvent()) {
            val event = UsageEvents.Event()
            events.getNextEvent(event)
            // The last ACTIVITY_RESUMED in the window decides the foreground package; a pause of
            // that package with no resume after it (screen off) leaves no foreground package.
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                lastKnownForeground = event.packageName
                lastEventTs = event.timeStamp
                pushRecentEvent(event.packageName, "FOREGROUND", event.timeStamp)
            } else if (event.eventType == UsageEvents.Event.ACTIVITY_PAUSED && event.packageName == lastKnownForeground) {
                lastKnownForeground = null
                lastEventTs = event.timeStamp
            }
        }

        if (lastKnownForeground != currentForegroundPackage) {
            val was = currentForegroundPackage
            if (was != null && was in enabled) {
                // The previous app is credited up to the event that ended it, not up to now.
                val dur = lastEventTs - (currentSessionStart ?: lastEventTs)
                accumulatedMs[was] = (accumulatedMs[was] ?: 0) + dur
                // This stores the poll time, not the event time, so the two-minute reset gap is
                // counted from this tick.
                lastSwitchAwayTime[was] = now
            }

            currentForegroundPackage = lastKnownForeground
            currentSessionStart = lastEventTs

            if (lastKnownForeground != null && lastKnownForeground in enabled) {
                val lastSwitch = lastSwitchAwayTime[lastKnownForeground]
                // Example: the app was left at 100_000 and returns at 250_000. The gap is 150_000,
                // which is over 120_000, so its total and taps reset. A return at 200_000 would
                // keep the total.
                if (lastSwitch != null && (now - lastSwitch) > SESSION_RESET_MS) {
                    accumulatedMs[lastKnownForeground] = 0L
                    tapCounts.remove(lastKnownForeground)
                }
            }
        }

        val current = currentForegroundPackage
        if (current != null && current in enabled) {
            // Example: a 15-minute limit gives 900_000 ms. With 840_000 ms used, remaining is
            // 60_000 ms, which is 60 seconds.
            val limit = (overrides[current] ?: defaultLimit) * 60_000L
            val currentDuration = now - (currentSessionStart ?: now)
            val totalUsed = (accumulatedMs[current] ?: 0) + currentDuration
            val remaining = (limit - totalUsed).coerceAtLeast(0)

            lastState = State(
                current,
                getAppDisplayName(current),
                (remaining / 1000).toInt(),
                overrides[current] ?: defaultLimit
            )

            // Zeroing the total and restarting the session makes the next allowance count from
            // this moment instead of firing again on the next tick.
            if (totalUsed >= limit) {
                accumulatedMs[current] = 0L
                currentSessionStart = now
                val minutesUsed = overrides[current] ?: defaultLimit
                val name = getAppDisplayName(current)
                lastState = null
                return Trigger(current, name, minutesUsed)
            }
        } else {
            lastState = null
        }

        return null
    }

    // --- Debug accessors ----------------------------------

    val currentForegroundPackageDebug: String? get() = currentForegroundPackage
    /**
     * Returns a copy, so callers can't change the live map.
     */
    val accumulatedMsDebug: Map<String, Long> get() = accumulatedMs.toMap()
    val currentSessionStartDebug: Long? get() = currentSessionStart

    /** Per-package tap counts for the current session. Cleared when the session resets. */
    private val tapCounts = mutableMapOf<String, Int>()

    /** Rolling history of recent package events for debug inspection. */
    data class RecentEvent(val packageName: String, val type: String, val timestampMs: Long)
    private val recentEvents = ArrayDeque<RecentEvent>()
    val recentEventsDebug: List<RecentEvent> get() = recentEvents.toList()

    /**
     * The first tap for a package returns 1. Counts survive until a session reset in tick removes
     * them.
     */
    fun recordTap(packageName: String): Int {
        val count = (tapCounts[packageName] ?: 0) + 1
        tapCounts[packageName] = count
        return count
    }

    fun tapCountFor(packageName: String): Int = tapCounts[packageName] ?: 0

    val tapCountsDebug: Map<String, Int> get() = tapCounts.toMap()

    /**
     * Keeps the newest 20 events, newest first. tick pushes only resume events.
     */
    private fun pushRecentEvent(packageName: String, type: String, ts: Long) {
        recentEvents.addFirst(RecentEvent(packageName, type, ts))
        while (recentEvents.size > 20) recentEvents.removeLast()
    }

    /**
     * Sets the "used" counter so that exactly [seconds] of the app's
     * allowance remain, and restarts the current session from now.
     */
    suspend fun extendCurrentSession(packageName: String, seconds: Int) {
        val overrides = prefs.perAppTimerOverrides.first()
        val limitMin = overrides[packageName] ?: prefs.globalTimerMinutes.first()
        val limitMs = limitMin * 60_000L
        // Example: with a 10-minute limit and 30 seconds, used becomes 600_000 minus 30_000, which
        // is 570_000 ms. Asking for more seconds than the limit clamps used to 0. The session
        // start is reset even if packageName is not the current foreground app.
        accumulatedMs[packageName] = (limitMs - seconds * 1000L).coerceAtLeast(0)
        currentSessionStart = System.currentTimeMillis()
    }

    /**
     * Falls back to the raw package name on any exception, such as a package that is not
     * installed.
     */
    private fun getAppDisplayName(packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (e: Exception) {
        packageName
    }

    companion object {
        private const val SESSION_RESET_MS = 120_000L
    }
}
