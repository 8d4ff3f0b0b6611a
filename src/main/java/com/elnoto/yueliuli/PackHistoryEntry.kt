/*
 * Pairs a learning pack with its progress index and learned count.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.content.LearningPack

data class PackHistoryEntry(
    val pack: LearningPack,
    val progressIndex: Int,
    val learnedCount: Int
)
