package com.elnoto.yueliuli.progress

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process under this file name; a second instance on the same
 * file is not allowed.
 */
private val Context.progressDataStore: DataStore<Preferences> by preferencesDataStore(name = "learning_progress")
