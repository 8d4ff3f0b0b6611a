/*
 * Serializable model of one JSON section, holding its titles and its list of rows.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

/**
 * sectionTitleEn defaults to null, so the JSON may omit it.
 */
@Serializable
data class JsonBasicsSection(
    val sectionId: String,
    val sectionTitle: String,
    val sectionTitleEn: String? = null,
    val rows: List<JsonBasicsRow>,
)
