/*
 * Serializable shape of one phrase line: speaker, speakerEn and en may be missing from the input
 * and become null, while id, zh, yue and jyutping are required.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

@Serializable
data class JsonPhraseLine(
    val id: String,
    val speaker: String? = null,
    val speakerEn: String? = null,
    val zh: String,
    val en: String? = null,
    val yue: String,
    val jyutping: String
)
