/*
 * Presents a preferences flow as a flow of per-package save counts, wrapping each collector in
 * SavesPerPackageCollector so decoding runs per emission.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavesPerPackageFlow(
    private val source: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        source.collect(SavesPerPackageCollector(collector, repository))
    }
}
