/*
 * Serializable manifest entry; every field except itemId defaults to null when absent.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

@Serializable
data class AudioManifestItem(
    val itemId: String,
    val text: String? = null,
    val objectKey: String? = null,
    val url: String? = null,
    val sha256: String? = null,
)
