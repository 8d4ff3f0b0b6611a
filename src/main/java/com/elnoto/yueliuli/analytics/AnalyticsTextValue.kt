/*
 * Result of analyticsTextValueOrHash: the stored text, a hash flag, and the trimmed length before
 * any hashing.
 */
package com.elnoto.yueliuli.analytics

data class AnalyticsTextValue(
    val value: String,
    val isHashed: Boolean,
    val length: Int,
)
