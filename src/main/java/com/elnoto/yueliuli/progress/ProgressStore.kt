/*
 * Persists learned and favorite items, per-pack progress, settings, the daily translation count,
 * the study day and recent packs in one Preferences DataStore. Each is exposed as a Flow mapped
 * from the same data stream and changed through suspend edit transactions. Days are whole UTC days
 * since the epoch, compared by equality. Learned keys have the form packId:itemId, and marking an
 * item learned or recording a pack index also stamps today as a study day and moves the pack to
 * the front of the recent list.
 */
package com.elnoto.yueliuli.progress

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for this name, and every flow and edit below
 * shares it.
 */
private val Context.progressDataStore: DataStore<Preferences> by preferencesDataStore(name = "learning_progress")

class ProgressStore(private val context: Context) {
    private val learnedItemsKey = stringSetPreferencesKey("learned_items")
    private val favoriteItemsKey = stringSetPreferencesKey("favorite_items")
    private val translationUsageCountKey = intPreferencesKey("translation_usage_count")
    private val translationUsageDayKey = longPreferencesKey("translation_usage_day")
    private val studyDayKey = longPreferencesKey("study_day")
    private val showJyutpingKey = booleanPreferencesKey("show_jyutping")
    private val showToneNumbersKey = booleanPreferencesKey("show_tone_numbers")
    private val autoPlayAudioKey = booleanPreferencesKey("auto_play_audio")
    private val learningReminderKey = booleanPreferencesKey("learning_reminder")
    private val displayLanguageKey = stringPreferencesKey("display_language")
    private val recentPackIdsKey = stringPreferencesKey("recent_pack_ids")

    // Per-pack keys are made on demand, so progressIndices recovers pack ids by stripping this
    // same prefix.
    private fun progressIndexKey(packId: String) = intPreferencesKey("progress_index_$packId")

    // Scans every stored entry and keeps only Int values under the prefix, so
    // progress_index_basics=5 becomes basics to 5.
    val progressIndices: Flow<Map<String, Int>> = context.progressDataStore.data.map { preferences ->
        preferences.asMap()
            .mapNotNull { (key, value) ->
                if (key.name.startsWith("progress_index_") && value is Int) {
                    key.name.removePrefix("progress_index_") to value
                } else {
                    null
                }
            }
            .toMap()
    }
    val recentPackIds: Flow<List<String>> = context.progressDataStore.data.map { preferences ->
        decodeRecentPackIds(preferences[recentPackIdsKey])
    }
    val learnedItems: Flow<Set<String>> = context.progressDataStore.data.map { preferences ->
        preferences[learnedItemsKey].orEmpty()
    }
    val favoriteItems: Flow<Set<String>> = context.progressDataStore.data.map { preferences ->
        preferences[favoriteItemsKey].orEmpty()
    }
    val learningSettings: Flow<LocalLearningSettings> = context.progressDataStore.data.map { preferences ->
        LocalLearningSettings(
            showJyutping = preferences[showJyutpingKey] ?: true,
            showToneNumbers = preferences[showToneNumbersKey] ?: true,
            autoPlayAudio = preferences[autoPlayAudioKey] ?: false,
            learningReminder = preferences[learningReminderKey] ?: true,
            displayLanguage = AppDisplayLanguage.fromRawValue(preferences[displayLanguageKey])
                ?: AppDisplayLanguage.detectSystem(),
        )
    }
    // Today is computed on each emission. A stored count applies only while its saved day equals
    // the current UTC day, and otherwise it reads as 0.
    val translationUsage: Flow<TranslationUsage> = context.progressDataStore.data.map { preferences ->
        val today = currentDay()
        val usedToday = if (preferences[translationUsageDayKey] == today) {
            preferences[translationUsageCountKey] ?: 0
        } else {
            0
        }
        TranslationUsage(count = usedToday)
    }
    // True only when the last recorded study day equals the current UTC day.
    val studiedToday: Flow<Boolean> = context.progressDataStore.data.map { preferences ->
        preferences[studyDayKey] == currentDay()
    }

    suspend fun setLearned(itemKey: String, learned: Boolean) {
        context.progressDataStore.edit { preferences ->
            val current = preferences[learnedItemsKey].orEmpty().toMutableSet()
            if (learned) {
                current += itemKey
                preferences[studyDayKey] = currentDay()
                // substringBefore returns the whole key when there is no ':', and such keys are
                // skipped. For example, "basics:12" updates recents with basics.
                itemKey.substringBefore(':').takeIf { it.isNotBlank() && it != itemKey }?.let { packId ->
                    updateRecentPackIds(preferences, packId)
                }
            } else {
                // Unlearning only removes the key and leaves the study day and recent packs as
                // they are.
                current -= itemKey
            }
            preferences[learnedItemsKey] = current
        }
    }

    suspend fun setFavorite(itemKey: String, favorite: Boolean) {
        context.progressDataStore.edit { preferences ->
            val current = preferences[favoriteItemsKey].orEmpty().toMutableSet()
            if (favorite) {
                current += itemKey
            } else {
                current -= itemKey
            }
            preferences[favoriteItemsKey] = current
        }
    }

    suspend fun updateProgressIndex(packId: String, index: Int) {
        // Blank ids are ignored, so no key is written with an empty suffix after progress_index_.
        if (packId.isBlank()) return
        context.progressDataStore.edit { preferences ->
            val current = preferences[progressIndexKey(packId)] ?: -1
            // The stored index only moves forward: going from 7 back to 3 keeps 7, yet the pack is
            // still made recent and today is still marked studied.
            if (index > current) {
                preferences[progressIndexKey(packId)] = index
            }
            updateRecentPackIds(preferences, packId)
            preferences[studyDayKey] = currentDay()
        }
    }

    // Writes all five fields at once, so the caller must pass complete settings rather than a
    // partial change.
    suspend fun updateLearningSettings(settings: LocalLearningSettings) {
        context.progressDataStore.edit { preferences ->
            preferences[showJyutpingKey] = settings.showJyutping
            preferences[showToneNumbersKey] = settings.showToneNumbers
            preferences[autoPlayAudioKey] = settings.autoPlayAudio
            preferences[learningReminderKey] = settings.learningReminder
            // Stored as the raw tag so fromRawValue can read it back, and an unrecognized stored
            // tag falls back to the system language.
            preferences[displayLanguageKey] = settings.displayLanguage.rawValue
        }
    }

    // A new day restarts the count. With 3 saved for yesterday, the first call today stores 1.
    suspend fun recordTranslationUsage() {
        context.progressDataStore.edit { preferences ->
            val today = currentDay()
            val currentCount = if (preferences[translationUsageDayKey] == today) {
                preferences[translationUsageCountKey] ?: 0
            } else {
                0
            }
            preferences[translationUsageDayKey] = today
            preferences[translationUsageCountKey] = currentCount + 1
        }
    }

    // Integer division gives whole UTC days since the epoch, regardless of the device time zone.
    private fun currentDay(): Long = System.currentTimeMillis() / MILLIS_PER_DAY

    // Moves the pack to the front of the newline-separated recent list, capped at MAX_RECENT_PACKS.
    private fun updateRecentPackIds(preferences: MutablePreferences, packId: String) {
        val updated = decodeRecentPackIds(preferences[recentPackIdsKey])
            .filterNot { it == packId }
            .toMutableList()
        // Filtering first and then inserting at index 0 keeps each id once, so adding b to [a, b,
        // c] gives [b, a, c].
        updated.add(0, packId)
        preferences[recentPackIdsKey] = updated
            .take(MAX_RECENT_PACKS)
            .joinToString("\n")
    }

    // Reverses the newline join: it trims lines, drops blanks and duplicates, and turns null into
    // an empty list.
    private fun decodeRecentPackIds(rawValue: String?): List<String> {
        return rawValue
            ?.lineSequence()
            ?.map(String::trim)
            ?.filter(String::isNotEmpty)
            ?.distinct()
            ?.toList()
            .orEmpty()
    }

    private companion object {
        const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
        const val MAX_RECENT_PACKS = 40
    }
}
