/*
 * Snapshot of the daily translation quota, where remaining never drops below 0, so a count of 5
 * against a limit of 3 gives 0.
 */
package com.elnoto.yueliuli.progress

data class TranslationUsage(
    val count: Int = 0,
    val freeLimit: Int = 3,
) {
    val remaining: Int = (freeLimit - count).coerceAtLeast(0)
    val canTranslate: Boolean = count < freeLimit
}
