/*
 * Aggregate counts of packs, items, learned items and audio, plus a whole-number learned
 * percentage.
 */
package com.elnoto.yueliuli.progress

data class LearningStats(
    val packCount: Int,
    val itemCount: Int,
    val learnedCount: Int,
    val audioCount: Int,
) {
    val learnedPercent: Int
        get() = if (itemCount == 0) 0 else ((learnedCount * 100) / itemCount)
}
