/*
 * Decodes a stored JSON object mapping package names to save counts and forwards the resulting map
 * downstream on every preferences emission.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class SavesPerPackageCollector(
    private val collector: FlowCollector<Map<String, Int>>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[PreferencesRepository.Keys.SAVES_PER_PACKAGE_JSON]
        // If nothing is stored, an empty map is emitted.
        val map = if (raw == null) {
            emptyMap()
        } else {
            // Malformed JSON or any non-integer value empties the whole map, not just the bad
            // entry.
            runCatching {
                val json = JSONObject(raw)
                buildMap {
                    json.keys().asSequence().forEach { put(it, json.getInt(it)) }
                }
            }.getOrDefault(emptyMap())
        }
        collector.emit(map)
    }
}
