package com.elnoto.yueliuli

/**
 * Places a vocabulary pack in a section and subsection at a given order.
 */
data class VocabAssignment(
    val sectionKey: String,
    val subsectionKey: String,
    val order: Int
)
