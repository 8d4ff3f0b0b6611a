package com.elnoto.yueliuli.progress

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate yields one DataStore per name per process; the "achievements" file name must stay
 * unchanged to keep saved data.
 */
private val Context.achievementDataStore: DataStore<Preferences> by preferencesDataStore(name = "achievements")
