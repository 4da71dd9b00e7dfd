/*
 * Fixes the list of apps offered for watching, the two switched on by default, and the free-tier
 * rules for app count and timer choice. Lookups scan the list in declaration order, and the timer
 * rule reads TimerPreset, so the isPro flags there decide which minutes count as free.
 */
package com.torreto.app.core

/** An app that PullBack offers to watch out of the box. */
data class CuratedApp(val packageName: String, val displayName: String)

/** The curated apps, in the order Home lists them. */
object CuratedApps {
    val list: List<CuratedApp> = listOf(
        CuratedApp("com.instagram.android", "Instagram"),
        CuratedApp("com.google.android.youtube", "YouTube"),
        CuratedApp("com.zhiliaoapp.musically", "TikTok"),
        CuratedApp("com.facebook.katana", "Facebook"),
        CuratedApp("com.twitter.android", "X"),
        CuratedApp("com.instagram.barcelona", "Threads"),
        CuratedApp("com.snapchat.android", "Snapchat"),
        CuratedApp("com.reddit.frontpage", "Reddit"),
    )

    /** Within the free cap of two apps. */
    val defaultEnabledPackages: Set<String> = setOf("com.instagram.android", "com.zhiliaoapp.musically")

    /**
     * Returns the first entry with an equal package name, or null for a package absent from the
     * list.
     */
    fun byPackage(packageName: String): CuratedApp? = list.firstOrNull { it.packageName == packageName }
}

/** Average daily foreground time of one app over the sampled days. */
data class AppBaseline(
    val packageName: String,
    val displayName: String,
    val avgMinutesPerDay: Int,
)

/** A curated app as Home shows it. */
data class AppMonitorState(
    val app: CuratedApp,
    val isEnabled: Boolean,
    val isInstalled: Boolean,
)

/**
 * isFreeTimer is false for minutes that no preset has, such as 7, because any() finds nothing to
 * match.
 */
object FreeTierLimits {
    /** Free users may watch at most this many apps. */
    const val FREE_APP_LIMIT = 2

    /** True for the minutes of a preset that free users may pick. */
    fun isFreeTimer(minutes: Int): Boolean = TimerPreset.entries.any { it.minutes == minutes && !it.isPro }
}
