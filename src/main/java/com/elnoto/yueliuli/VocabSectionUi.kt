/*
 * Display-ready section: unlike the seed, one title and one subtitle.
 */
package com.elnoto.yueliuli

internal data class VocabSectionUi(
    val key: String,
    val title: String,
    val subtitle: String,
    val emoji: String,
    val subsections: List<VocabSubsectionUi>
)
