/*
 * Runs a foreground service that asks a UsageMonitor for a trigger once a second. When a trigger
 * fires, it records a save and opens the lockout screen, and it refreshes its ongoing notification
 * with a countdown when that setting is on. onCreate must build the repository, the monitor and
 * the notification channel before onStartCommand posts the notification. The companion keeps the
 * live instance, so lockout taps can reach handleLockoutTap. Notification updates are throttled by
 * time and skipped when the text has not changed.
 */
package com.torreto.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.torreto.app.MainActivity
import com.torreto.app.R
import com.torreto.app.core.PreferencesRepository
import com.torreto.app.overlay.LockoutActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PullBackService : Service() {

    private lateinit var prefs: PreferencesRepository
    private lateinit var usageMonitor: UsageMonitor
    /**
     * The SupervisorJob keeps a failing child, such as a session extension, from cancelling the
     * monitoring loop; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** The monitoring loop; a repeated start command leaves a running one alone. */
    private var monitorJob: Job? = null

    // Notification update throttling: updates are coalesced to at most one
    // per NOTIF_UPDATE_INTERVAL_MS.
    private var lastNotifUpdateMs: Long = 0L
    /**
     * These hold the last posted content and start as null, so the first refresh always compares
     * unequal and posts.
     */
    private var lastNotifTitle: String? = null
    private var lastNotifText: String? = null

    companion object {
        private const val NOTIF_UPDATE_INTERVAL_MS = 5_000L

        @Volatile
        private var instance: PullBackService? = null

        fun current(): PullBackService? = instance

        fun start(context: Context) {
            val intent = Intent(context, PullBackService::class.java)
            // startForegroundService expects the service to call startForeground promptly, which
            // is why onStartCommand does that before anything else.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, PullBackService::class.java)
            context.stopService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = PreferencesRepository.getInstance(this)
        usageMonitor = UsageMonitor(this, prefs)
        // The channel that buildNotification posts to must exist before startForeground.
        val channel = NotificationChannel(
            "pullback_service",
            getString(R.string.service_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.service_notification_channel_desc) }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The field is cleared only when it still points at this object, so a newer instance that
        // registered in its own onCreate is not wiped.
        if (instance === this) instance = null
        serviceScope.cancel()
    }

    /** Records a tap on the lockout screen; the first two taps extend the current session. */
    fun handleLockoutTap(packageName: String, graceSeconds: Int = 30): Int {
        val taps = usageMonitor.recordTap(packageName)
        // Taps beyond the second return the count without extending. The extension is launched
        // asynchronously, so the caller gets the count before the session changes.
        if (taps <= 2) {
            serviceScope.launch { usageMonitor.extendCurrentSession(packageName, graceSeconds) }
        }
        return taps
    }

    /** Exposes the monitor for debugging. */
    fun debugMonitor(): UsageMonitor = usageMonitor

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On Android 14 and later, the foreground service type is passed explicitly.
            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1001, notification)
        }
        // "!= true" covers both a null job and a finished one. Either case starts a new loop,
        // while a still-active loop is left alone.
        if (monitorJob?.isActive != true) monitorJob = serviceScope.launch {
            // The enabled flag is read once per loop start. If it is off, the service stops itself
            // and no ticking begins.
            val enabled = prefs.serviceEnabled.first()
            if (!enabled) {
                stopSelf()
                return@launch
            }
            while (true) {
                // Any exception in one tick is logged and the loop carries on after the usual
                // one-second delay.
                try {
                    val trigger = usageMonitor.tick()
                    if (trigger != null) {
                        prefs.incrementTodaySaves(trigger.packageName)
                        LockoutActivity.launch(
                            this@PullBackService,
                            trigger.packageName,
                            trigger.displayName,
                            trigger.minutes,
                            usageMonitor.tapCountFor(trigger.packageName),
                        )
                    }
                    val state = usageMonitor.lastState
                    // This flag is read on every tick, so toggling the countdown takes effect by
                    // the next notification refresh.
                    val countdownEnabled = prefs.showNotifCountdown.first()
                    refreshNotification(state, countdownEnabled)
                } catch (e: Exception) {
                    Log.w("PullBack", "UsageMonitor tick failed", e)
                }
                delay(1_000L)
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(
        title: String = getString(R.string.service_notification_title),
        text: String = getString(R.string.service_notification_text),
    ): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, "pullback_service")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.pullback_accent))
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun refreshNotification(state: UsageMonitor.State?, countdownEnabled: Boolean) {
        // Throttle: at most one update per NOTIF_UPDATE_INTERVAL_MS.
        val nowMs = System.currentTimeMillis()
        // With the one-second loop, this lets through at most one refresh in every five ticks. A
        // state change inside the window waits until the next allowed tick.
        if (nowMs - lastNotifUpdateMs < NOTIF_UPDATE_INTERVAL_MS) return

        val title: String
        val text: String
        if (state == null || !countdownEnabled) {
            title = getString(R.string.service_notification_title)
            text = getString(R.string.service_notification_text)
        } else {
            // For 125 remaining seconds in an app shown as "Maps", the title becomes "PullBack ·
            // 2m 5s left" and the text becomes "in Maps".
            title = "PullBack · ${formatRemaining(state.remainingSeconds)} left"
            text = "in ${state.displayName}"
        }

        // Skip NotificationManager.notify() if nothing actually changed.
        if (title == lastNotifTitle && text == lastNotifText) {
            // The timestamp advances even when nothing is posted, so the next comparison waits
            // another full interval.
            lastNotifUpdateMs = nowMs
            return
        }

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(1001, buildNotification(title, text))
        lastNotifTitle = title
        lastNotifText = text
        lastNotifUpdateMs = nowMs
    }

    /**
     * For example, 45 gives "45s", 120 gives "2m", 125 gives "2m 5s", and 0 gives "0s".
     */
    private fun formatRemaining(totalSeconds: Int): String {
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return when {
            m == 0 -> "${s}s"
            s == 0 -> "${m}m"
            else -> "${m}m ${s}s"
        }
    }
}
