/*
 * Bundles the packs that loaded with the error messages collected.
 */
package com.elnoto.yueliuli.content

data class ContentLoadResult(
    val packs: List<LearningPack>,
    val errors: List<String>
)
