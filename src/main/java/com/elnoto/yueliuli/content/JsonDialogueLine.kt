package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

/**
 * 对话中的一行。[speaker] 标识说话者。
 *
 * - [zh] 是必填的中文。[en] 是可选的英文翻译。
 * - [yue] 是粤语原文，[jyutping] 是粤拼注音。两者都必填。
 */
@Serializable
data class JsonDialogueLine(
    val id: String,
    val speaker: String,
    val speakerEn: String? = null,
    val zh: String,
    val en: String? = null,
    val yue: String,
    val jyutping: String
)
