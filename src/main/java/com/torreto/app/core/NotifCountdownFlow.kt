/*
 * Exposes a preferences flow as a Boolean flow; each collect call wraps its collector in
 * NotifCountdownCollector.
 */
package com.torreto.app.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotifCountdownFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(NotifCountdownCollector(collector))
    }
}
