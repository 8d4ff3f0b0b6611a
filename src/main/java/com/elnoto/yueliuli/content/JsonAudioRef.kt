package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

/**
 * JSON 包里对音频的引用
 */
@Serializable
data class JsonAudioRef(
    val assetName: String? = null,
    val url: String? = null,
    val objectKey: String? = null,
    val sha256: String? = null,
)
