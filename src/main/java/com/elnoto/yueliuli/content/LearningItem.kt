/*
 * Study entry with texts and pronunciation; other fields are optional, including item audio and
 * per-line clips, each possibly null.
 */
package com.elnoto.yueliuli.content

data class LearningItem(
    val id: String,
    val primaryText: String,
    val secondaryText: String,
    val pronunciation: String,
    val category: String?,
    val note: String?,
    val emoji: String? = null,
    val audio: LearningAudio? = null,
    val annotation: String? = null,
    val lineAudios: List<LearningAudio?>? = null
)
