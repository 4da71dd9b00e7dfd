package com.torreto.app.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one Preferences DataStore that [PreferencesRepository] reads and writes. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "pullback_prefs")
