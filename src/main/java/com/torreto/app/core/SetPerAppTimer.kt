/*
 * Adds, replaces or removes one package's entry in a JSON string that maps package names to timer
 * minutes, then writes it back.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.MutablePreferences
import com.torreto.app.core.PreferencesRepository.Keys
import org.json.JSONObject

/** Adds or removes a per-app timer override in the given preferences block. */
internal fun setPerAppTimer(
    preferences: MutablePreferences,
    minutes: Int?,
    packageName: String,
) {
    val json = preferences[Keys.PER_APP_TIMER_OVERRIDES_JSON] ?: "{}"
    // Unparseable stored JSON restarts from an empty object, discarding other overrides instead of
    // throwing.
    val map = runCatching { JSONObject(json) }.getOrElse { JSONObject() }
    if (minutes == null) {
        map.remove(packageName)
    } else {
        map.put(packageName, minutes)
    }
    preferences[Keys.PER_APP_TIMER_OVERRIDES_JSON] = map.toString()
}
