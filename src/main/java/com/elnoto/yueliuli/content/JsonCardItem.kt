/*
 * Holds one card decoded by kotlinx.serialization, pairing required zh, yue and jyutping text with
 * optional English, category, note and audio fields.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

/**
 * Keys with null defaults may be absent from the input, but a missing id, zh, yue or jyutping
 * makes decoding fail.
 */
@Serializable
data class JsonCardItem(
    val id: String,
    val zh: String,
    val en: String? = null,
    val yue: String,
    val jyutping: String,
    val category: String? = null,
    val categoryEn: String? = null,
    val note: String? = null,
    val noteEn: String? = null,
    val audio: JsonAudioRef? = null,
)
