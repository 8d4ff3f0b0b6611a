/*
 * Trims the text and keeps it raw if it is short enough, otherwise hashes it; the trimmed length
 * is always recorded.
 */
package com.elnoto.yueliuli.analytics

import java.security.MessageDigest

// Texts longer than maxRawLength are replaced by their SHA-256 hex digest.
fun analyticsTextValueOrHash(text: String, maxRawLength: Int = 50): AnalyticsTextValue {
    val normalized = text.trim()
    // The trimmed length decides, so "  ab  " with maxRawLength 2 stays raw.
    return if (normalized.length <= maxRawLength) {
        AnalyticsTextValue(normalized, false, normalized.length)
    } else {
        val bytes = MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray(Charsets.UTF_8))
        // Two lowercase hex characters per byte give a 64-character digest.
        val digest = bytes.joinToString("") { "%02x".format(it) }
        AnalyticsTextValue(digest, true, normalized.length)
    }
}
