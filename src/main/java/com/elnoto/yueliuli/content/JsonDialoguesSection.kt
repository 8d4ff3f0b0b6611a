/*
 * Serializable shape of one dialogue section: its id, its title, an optional English title and its
 * lines.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

@Serializable
data class JsonDialoguesSection(
    val sectionId: String,
    val sectionTitle: String,
    val sectionTitleEn: String? = null,
    val lines: List<JsonDialogueLine>
)
