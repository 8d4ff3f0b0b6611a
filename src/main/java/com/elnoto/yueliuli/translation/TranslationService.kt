/*
 * Sends text to a remote translation endpoint as JSON and decodes the reply into a
 * TranslationResult. The blocking OkHttp call runs on the IO dispatcher inside a suspend function,
 * and any unsuccessful reply becomes a TranslationException.
 */
package com.elnoto.yueliuli.translation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TranslationService(
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Unknown reply keys are skipped rather than failing decoding, and null fields are omitted
     * when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val contentType = "application/json".toMediaType()

    suspend fun translate(text: String, source: String, uiLanguage: String = "zh-Hans"): TranslationResult =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(TranslationRequest.serializer(), TranslationRequest(text, source, uiLanguage))
                .toRequestBody(contentType)
            // Trimming the trailing slash makes the base and path join with exactly one slash.
            val request = Request.Builder().url("${"https://api.translation.example/".trimEnd('/')}/translate").post(body).build()
            client.newCall(request).execute().use { response ->
                val responseText = response.body.string()
                if (!response.isSuccessful) {
                    // Prefer the server's error message; fall back to the status code
                    val errorMessage = runCatching {
                        // A non-JSON or mismatched error body fails here, so the message becomes
                        // the code, for example "HTTP 503".
                        json.decodeFromString(TranslationErrorResponse.serializer(), responseText)
                    }.getOrNull()?.error ?: "HTTP ${response.code}"
                    throw TranslationException(errorMessage)
                }
                json.decodeFromString(TranslationResult.serializer(), responseText)
            }
        }
}
