/*
 * Holds one analytics event as serializable data, with two fields renamed to snake_case JSON keys.
 */
package com.elnoto.yueliuli.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The timestamp and property values are plain strings, unchecked here.
 */
@Serializable
data class PostHogCapturePayload(
    @SerialName("api_key")
    val apiKey: String,
    val event: String,
    @SerialName("distinct_id")
    val distinctID: String,
    val properties: Map<String, String>,
    val timestamp: String
)
