/*
 * Pairs a subsection key, title and subtitle with its LearningPack list.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.content.LearningPack

internal data class VocabSubsectionUi(
    val key: String,
    val title: String,
    val subtitle: String,
    val packs: List<LearningPack>,
)
