/*
 * Serializable error body with a required error string and an optional detail that defaults to
 * null when omitted.
 */
package com.elnoto.yueliuli.translation

import kotlinx.serialization.Serializable

@Serializable
data class TranslationErrorResponse(val error: String, val detail: String? = null)
