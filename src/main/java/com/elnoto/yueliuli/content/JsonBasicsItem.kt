/*
 * Holds one basics entry as a serializable record; only the English gloss may be omitted,
 * defaulting to null.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

@Serializable
data class JsonBasicsItem(
    val id: String,
    val zhChar: String,
    val jyutping: String,
    val glossZh: String,
    val glossEn: String? = null,
)
