/*
 * Serializable request holding the text, its source and a UI language, all as required strings.
 */
package com.elnoto.yueliuli.translation

import kotlinx.serialization.Serializable

@Serializable
data class TranslationRequest(
    val text: String,
    val source: String,
    val uiLanguage: String,
)
