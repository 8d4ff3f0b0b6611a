/*
 * Serializable pack manifest: a version, a pack id and its list of items.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

@Serializable
data class AudioManifest(
    val manifestVersion: Int,
    val packId: String,
    val items: List<AudioManifestItem>,
)
