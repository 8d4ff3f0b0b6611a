/*
 * Serializable record of one analytics event: its name, string properties and numeric timestamp.
 */
package com.elnoto.yueliuli.analytics

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsEventPayload(
    val name: String,
    val properties: Map<String, String>,
    val timestamp: Double,
)
