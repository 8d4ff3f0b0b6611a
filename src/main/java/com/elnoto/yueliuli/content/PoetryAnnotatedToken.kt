package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

/**
 * One piece of a poem line with its jyutping, e.g. 床 / cong4.
 */
@Serializable
data class PoetryAnnotatedToken(
    val text: String,
    val jyutping: String,
)
