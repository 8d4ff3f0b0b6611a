/*
 * Serializable titled group of phrase lines; the English title may be absent.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

@Serializable
data class JsonPhrasesSection(
    val sectionId: String,
    val sectionTitle: String,
    val sectionTitleEn: String? = null,
    val lines: List<JsonPhraseLine>
)
