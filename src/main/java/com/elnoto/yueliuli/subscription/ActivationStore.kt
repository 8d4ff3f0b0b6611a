/*
 * Persists one activation entitlement in a Preferences DataStore and exposes it as a flow that
 * re-emits after each change. save writes every field, removing the optional keys when their value
 * is null; clear removes all five keys, after which the flow emits null.
 */
package com.elnoto.yueliuli.subscription

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every ActivationStore instance shares the same DataStore for this file
 * name.
 */
private val Context.activationDataStore by preferencesDataStore(name = "activation_store")

class ActivationStore(private val context: Context) {
    private val planTypeKey = stringPreferencesKey("activation_plan_type")
    private val startsAtKey = longPreferencesKey("activation_starts_at")
    private val endsAtKey = longPreferencesKey("activation_ends_at")
    private val deviceIdKey = stringPreferencesKey("activation_device_id")
    private val sourceCodeMaskedKey = stringPreferencesKey("activation_source_code_masked")

    // Emits null unless plan type, start time and device id are all stored.
    val entitlement: Flow<ActivationEntitlement?> =
        context.activationDataStore.data.map { preferences ->
            val planType = ActivationPlanType.fromWireValue(preferences[planTypeKey])
            val startsAt = preferences[startsAtKey]
            val deviceId = preferences[deviceIdKey]
            // A plan type that fromWireValue maps to null is treated the same as a missing one, so
            // the whole entitlement reads as null.
            if (planType == null || startsAt == null || deviceId == null) {
                null
            } else {
                ActivationEntitlement(
                    planType = planType,
                    startsAtEpochSeconds = startsAt,
                    endsAtEpochSeconds = preferences[endsAtKey],
                    deviceId = deviceId,
                    sourceCodeMasked = preferences[sourceCodeMaskedKey],
                )
            }
        }

    suspend fun save(entitlement: ActivationEntitlement) {
        // All fields are written in one edit transaction, so collectors of entitlement never see a
        // mix of old and new fields.
        context.activationDataStore.edit { preferences ->
            preferences[planTypeKey] = entitlement.planType.wireValue
            preferences[startsAtKey] = entitlement.startsAtEpochSeconds
            // Removing the key when the end time is null keeps an end time from a previously saved
            // entitlement from carrying over.
            entitlement.endsAtEpochSeconds
                ?.let { preferences[endsAtKey] = it }
                ?: preferences.remove(endsAtKey)
            preferences[deviceIdKey] = entitlement.deviceId
            // Removing the key here likewise drops any masked code left by an earlier save.
            entitlement.sourceCodeMasked
                ?.let { preferences[sourceCodeMaskedKey] = it }
                ?: preferences.remove(sourceCodeMaskedKey)
        }
    }

    suspend fun clear() {
        context.activationDataStore.edit { preferences ->
            preferences.remove(planTypeKey)
            preferences.remove(startsAtKey)
            preferences.remove(endsAtKey)
            preferences.remove(deviceIdKey)
            preferences.remove(sourceCodeMaskedKey)
        }
    }
}
