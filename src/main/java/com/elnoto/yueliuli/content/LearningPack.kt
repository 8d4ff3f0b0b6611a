/*
 * Holds one content pack: its kind, display texts, source path and ordered items; sortOrder
 * defaults to 0.
 */
package com.elnoto.yueliuli.content

data class LearningPack(
    val id: String,
    val kind: LearningPackKind,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val sourcePath: String,
    val items: List<LearningItem>,
    val sortOrder: Int = 0,
)
