/*
 * Holds a list of learning items, an initial index and an optional section title.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.content.LearningItem

data class ConversationFocusState(
    val items: List<LearningItem>,
    val initialIndex: Int,
    val sectionTitle: String?
)
