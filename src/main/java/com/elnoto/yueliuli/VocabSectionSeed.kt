/*
 * Holds a vocabulary section's source data, with separate English title and subtitle variants.
 */
package com.elnoto.yueliuli

internal data class VocabSectionSeed(
    val key: String,
    val title: String,
    val titleEn: String,
    val subtitle: String,
    val subtitleEn: String,
    val emoji: String,
    val subsections: List<VocabSubsectionSeed>
)
