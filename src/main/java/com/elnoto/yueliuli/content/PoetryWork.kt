/*
 * Describes one poem for kotlinx.serialization: a required id, title, author, dynasty, excerpt and
 * lines, plus English and per-line fields that default to null.
 */
package com.elnoto.yueliuli.content

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input, but a missing non-default
 * field makes decoding fail.
 */
@Serializable
data class PoetryWork(
    val id: String,
    val title: String,
    val titleEn: String? = null,
    val author: String,
    val authorEn: String? = null,
    val dynasty: String,
    val dynastyEn: String? = null,
    val excerpt: String,
    val excerptEn: String? = null,
    val lines: List<String>,
    val lineTranslationsEn: List<String>? = null,
    val localAudioFileName: String? = null,
    val annotatedLines: List<List<PoetryAnnotatedToken>>? = null,
    val lineAudioFileNames: List<String>? = null
)
