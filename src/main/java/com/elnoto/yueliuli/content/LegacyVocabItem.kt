/*
 * A serializable vocabulary entry linking a Cantonese word to its jyutping, Mandarin and optional
 * English.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LegacyVocabItem(
    val cantoneseWord: String,
    val jyutping: String,
    val emoji: String? = null,
    val mandarin: String,
    @SerialName("en") val english: String? = null,
)
