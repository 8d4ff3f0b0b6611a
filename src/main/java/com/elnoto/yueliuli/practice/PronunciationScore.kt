package com.elnoto.yueliuli.practice

/** One scored attempt, each part from 0 to 100, with a line of feedback for the learner. */
data class PronunciationScore(
    val score: Int,
    val accuracy: Int,
    val completeness: Int,
    val fluency: Int,
    val feedback: String,
)
