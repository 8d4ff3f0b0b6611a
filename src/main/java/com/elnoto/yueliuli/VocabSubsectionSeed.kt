/*
 * Holds a subsection key plus title, titleEn, subtitle and subtitleEn strings.
 */
package com.elnoto.yueliuli

internal data class VocabSubsectionSeed(
    val key: String,
    val title: String,
    val titleEn: String,
    val subtitle: String,
    val subtitleEn: String,
)
