/*
 * Holds one decoded translation reply: translated text, jyutping and context, plus optional
 * detected language and two English-context keys.
 */
package com.elnoto.yueliuli.translation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TranslationResult(
    val translation: String,
    val jyutping: String,
    val context: String,
    val detectedLanguage: String? = null,
    @SerialName("context_en") val contextEn: String? = null,
    @SerialName("context_english") val contextEnglish: String? = null,
)
