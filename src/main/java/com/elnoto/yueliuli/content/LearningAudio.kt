/*
 * Audio clip reference: asset name, URL, object key and SHA-256, all nullable.
 */
package com.elnoto.yueliuli.content

data class LearningAudio(
    val assetName: String?,
    val url: String?,
    val objectKey: String?,
    val sha256: String?
)
