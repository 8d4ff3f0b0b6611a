package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

/**
 * JSON [JsonBasicsSection.rows] 中 `rows[]` 的单项。
 * - [rowId]：行标识
 * - [rowTitle]：中文行标题
 * - [rowTitleEn]：英文副标题，可缺省
 * - [items]：该行包含的条目
 */
@Serializable
data class JsonBasicsRow(
    val rowId: String,
    val rowTitle: String,
    val rowTitleEn: String? = null,
    val items: List<JsonBasicsItem>,
)
