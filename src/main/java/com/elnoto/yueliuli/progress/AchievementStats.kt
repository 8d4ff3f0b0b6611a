/*
 * Snapshot of progress counts that AchievementStore.meetsCondition compares against thresholds.
 */
package com.elnoto.yueliuli.progress

data class AchievementStats(
    val totalLearnedCount: Int = 0,
    val vocabFlashLearnedCount: Int = 0,
    val highestPronunciationScore: Int = 0
)
