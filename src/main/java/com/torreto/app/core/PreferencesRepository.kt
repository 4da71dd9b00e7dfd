/*
 * Persists settings and usage counters in a Preferences DataStore and exposes each one as a Flow
 * that substitutes a default when its key is absent. Callers collect the flows and change values
 * through suspend writers, each of which switches to Dispatchers.IO and performs one edit.
 * incrementTodaySaves updates the daily count, streak, all-time total and per-package totals
 * together, deriving the day from the device's local date. Timer overrides and per-package saves
 * are kept as JSON object strings and parsed again on every emission, and todayStats merges six of
 * the flows into one value.
 */
package com.torreto.app.core

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Single source of truth for all persistent preferences.
 *
 * Every mutation is a single [dataStore.edit] transaction, so concurrent calls to
 * [incrementTodaySaves] still produce an atomic count.
 *
 * Per-app timer overrides are stored as a JSON object in a single DataStore key.
 */
class PreferencesRepository(private val context: Context) {

    /**
     * The key strings are the stored identifiers, so renaming one loses its saved value and reads
     * fall back to the default. Keys is internal, so other code in the module can address the same
     * entries.
     */
    internal object Keys {
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val GLOBAL_TIMER_MINUTES = intPreferencesKey("global_timer_minutes")
        val SERVICE_ENABLED = booleanPreferencesKey("service_enabled")
        val ENABLED_PACKAGES = stringSetPreferencesKey("enabled_packages")
        val TODAY_SAVES = intPreferencesKey("today_saves")
        val TODAY_DATE = stringPreferencesKey("today_date")
        val STREAK_DAYS = intPreferencesKey("streak_days")
        val LAST_STREAK_DATE = stringPreferencesKey("last_streak_date")
        val PER_APP_TIMER_OVERRIDES_JSON = stringPreferencesKey("per_app_timer_overrides_json")
        val LAST_MILESTONE_SHOWN = intPreferencesKey("last_milestone_shown")
        val ALL_TIME_SAVES = intPreferencesKey("all_time_saves")
        val SAVES_PER_PACKAGE_JSON = stringPreferencesKey("saves_per_package_json")
        val SHOW_NOTIF_COUNTDOWN = booleanPreferencesKey("show_notif_countdown")
        val IS_PRO = booleanPreferencesKey("is_pro")
    }

    companion object {
        @Volatile
        private var INSTANCE: PreferencesRepository? = null

        /**
         * ISO_LOCAL_DATE gives yyyy-MM-dd, so the stored day strings are compared by plain string
         * equality in incrementTodaySaves.
         */
        internal val ISO_FMT = DateTimeFormatter.ISO_LOCAL_DATE

        fun getInstance(context: Context): PreferencesRepository =
            INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds an Activity
                // or other short-lived context.
                INSTANCE ?: PreferencesRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    private val dataStore = context.dataStore

    // ── Read flows ────────────────────────────────────────────────────────────

    val onboardingDone: Flow<Boolean> = dataStore.data.map { it[Keys.ONBOARDING_DONE] ?: false }
    /**
     * Reads as 15 minutes until setGlobalTimerMinutes has written a value.
     */
    val globalTimerMinutes: Flow<Int> = dataStore.data.map { it[Keys.GLOBAL_TIMER_MINUTES] ?: 15 }
    val serviceEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.SERVICE_ENABLED] ?: true }
    val enabledPackages: Flow<Set<String>> =
        dataStore.data.map { it[Keys.ENABLED_PACKAGES] ?: emptySet() }
    /**
     * A missing key returns an empty map without parsing. If the JSON is malformed, or any value
     * cannot be read by getInt, runCatching discards every override for that emission. For
     * example, {"a":5,"b":"x"} yields an empty map rather than just dropping "b".
     */
    val perAppTimerOverrides: Flow<Map<String, Int>> = dataStore.data.map { prefs ->
        val json = prefs[Keys.PER_APP_TIMER_OVERRIDES_JSON] ?: return@map emptyMap()
        runCatching {
            val obj = JSONObject(json)
            obj.keys().asSequence().associate { it to obj.getInt(it) }
        }.getOrDefault(emptyMap())
    }
    /** 0 = never shown; otherwise the last milestone day that was shown. */
    val lastMilestoneShown: Flow<Int> = dataStore.data.map { it[Keys.LAST_MILESTONE_SHOWN] ?: 0 }

    val allTimeSaves: Flow<Int> = dataStore.data.map { it[Keys.ALL_TIME_SAVES] ?: 0 }
    /**
     * Parsed the same way as the overrides, so one unreadable entry empties the whole map.
     */
    val savesPerPackage: Flow<Map<String, Int>> = dataStore.data.map { prefs ->
        val json = prefs[Keys.SAVES_PER_PACKAGE_JSON] ?: return@map emptyMap()
        runCatching {
            val obj = JSONObject(json)
            obj.keys().asSequence().associate { it to obj.getInt(it) }
        }.getOrDefault(emptyMap())
    }
    /**
     * Defaults to true, as serviceEnabled does; the other boolean flags default to false.
     */
    val showNotifCountdown: Flow<Boolean> = dataStore.data.map { it[Keys.SHOW_NOTIF_COUNTDOWN] ?: true }
    val isPro: Flow<Boolean> = dataStore.data.map { it[Keys.IS_PRO] ?: false }
    val todaySaves: Flow<Int> = dataStore.data.map { it[Keys.TODAY_SAVES] ?: 0 }
    val todayDate: Flow<String?> = dataStore.data.map { it[Keys.TODAY_DATE] }
    val streakDays: Flow<Int> = dataStore.data.map { it[Keys.STREAK_DAYS] ?: 0 }
    val lastStreakDate: Flow<String?> = dataStore.data.map { it[Keys.LAST_STREAK_DATE] }

    /**
     * The six flows are split into a nested combine of four and an outer combine of three, because
     * the typed combine overloads take at most five flows. Null dates become empty strings first.
     * Nothing is emitted until every source has emitted once.
     */
    val todayStats: Flow<TodayStats> = combine(
        combine(
            todaySaves,
            todayDate,
            streakDays,
            lastStreakDate,
        ) { saves, date, streak, streakDate ->
            todayStatsPair(saves, date.orEmpty(), streak, streakDate.orEmpty())
        },
        globalTimerMinutes,
        serviceEnabled,
    ) { pair, timer, enabled -> todayStatsCombine(pair, timer, enabled) }

    // ── Write operations ──────────────────────────────────────────────────────

    suspend fun setOnboardingDone(done: Boolean) = withContext(Dispatchers.IO) {
        // Each setter returns the Preferences produced by edit, once the change has been written.
        dataStore.edit { it[Keys.ONBOARDING_DONE] = done }
    }

    suspend fun setGlobalTimerMinutes(minutes: Int) = withContext(Dispatchers.IO) {
        dataStore.edit { it[Keys.GLOBAL_TIMER_MINUTES] = minutes }
    }

    suspend fun setServiceEnabled(enabled: Boolean) = withContext(Dispatchers.IO) {
        dataStore.edit { it[Keys.SERVICE_ENABLED] = enabled }
    }

    suspend fun setEnabledPackages(packages: Set<String>) = withContext(Dispatchers.IO) {
        dataStore.edit { it[Keys.ENABLED_PACKAGES] = packages }
    }

    suspend fun setLastMilestoneShown(day: Int) = withContext(Dispatchers.IO) {
        dataStore.edit { it[Keys.LAST_MILESTONE_SHOWN] = day }
    }

    suspend fun setShowNotifCountdown(show: Boolean) = withContext(Dispatchers.IO) {
        dataStore.edit { it[Keys.SHOW_NOTIF_COUNTDOWN] = show }
    }

    suspend fun setIsPro(isPro: Boolean) = withContext(Dispatchers.IO) {
        dataStore.edit { it[Keys.IS_PRO] = isPro }
    }

    /**
     * Set or clear a per-app timer override atomically within a single DataStore transaction.
     * Passing null for [minutes] removes the override.
     */
    suspend fun setPerAppTimer(packageName: String, minutes: Int?) =
        withContext(Dispatchers.IO) {
            dataStore.edit { prefs ->
                val obj = runCatching {
                    // A missing key starts from "{}". A corrupt stored string is replaced by an
                    // empty object, so saving one override then discards all earlier ones.
                    JSONObject(prefs[Keys.PER_APP_TIMER_OVERRIDES_JSON] ?: "{}")
                }.getOrDefault(JSONObject())
                // put overwrites any existing value for the package. Removing a package that has
                // no entry leaves the object unchanged.
                if (minutes != null) obj.put(packageName, minutes) else obj.remove(packageName)
                prefs[Keys.PER_APP_TIMER_OVERRIDES_JSON] = obj.toString()
            }
        }

    /**
     * Atomically increment the daily save counter.
     * Resets to 1 if the stored date isn't today.
     * Updates streakDays if it is the first save of a new day.
     * All of this happens inside a single DataStore transaction.
     */
    suspend fun incrementTodaySaves(packageName: String? = null) = withContext(Dispatchers.IO) {
        dataStore.edit { prefs ->
            val today = LocalDate.now().format(ISO_FMT)
            val storedDate = prefs[Keys.TODAY_DATE]

            // On a repeat save the same day, only TODAY_SAVES grows, for example from 3 to 4, and
            // STREAK_DAYS is left as it is.
            if (storedDate == today) {
                prefs[Keys.TODAY_SAVES] = (prefs[Keys.TODAY_SAVES] ?: 0) + 1
            } else {
                // First save of the day — update streak
                val yesterday = LocalDate.now().minusDays(1).format(ISO_FMT)
                val currentStreak = prefs[Keys.STREAK_DAYS] ?: 0
                // The previous save day is read from TODAY_DATE. If that day was yesterday and the
                // streak is 4, the streak becomes 5. After a gap of two or more days, or when no
                // date is stored, it restarts at 1.
                prefs[Keys.STREAK_DAYS] = if (storedDate == yesterday) currentStreak + 1 else 1
                prefs[Keys.TODAY_SAVES] = 1
                prefs[Keys.TODAY_DATE] = today
            }
            // Written on every save, so after this call LAST_STREAK_DATE always equals TODAY_DATE.
            prefs[Keys.LAST_STREAK_DATE] = today

            // All-time counter
            prefs[Keys.ALL_TIME_SAVES] = (prefs[Keys.ALL_TIME_SAVES] ?: 0) + 1

            // Per-app counter
            if (packageName != null) {
                // The all-time total above rises even when packageName is null. A corrupt
                // per-package string is reset to an empty object before the increment.
                val obj = runCatching {
                    JSONObject(prefs[Keys.SAVES_PER_PACKAGE_JSON] ?: "{}")
                }.getOrDefault(JSONObject())
                // optInt returns 0 for an absent package, so the first save for a package stores
                // 1.
                obj.put(packageName, obj.optInt(packageName, 0) + 1)
                prefs[Keys.SAVES_PER_PACKAGE_JSON] = obj.toString()
            }
        }
    }
}
