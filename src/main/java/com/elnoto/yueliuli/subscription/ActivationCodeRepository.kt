/*
 * Redeems activation codes and refreshes activation status against a remote JSON endpoint, keeping
 * the result in an ActivationStore whose entitlement flow callers observe. redeem and
 * refreshStatus build a request carrying the device id, product key, platform and app version, and
 * pass it to postRedeem or postStatus. Those post it with OkHttp and decode the reply, and the
 * returned entitlement is then mapped with toActivationEntitlement. A successful redeem saves it,
 * while a status reply either saves it or clears the store.
 */
package com.elnoto.yueliuli.subscription

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ActivationCodeRepository(
    context: Context,
    private val store: ActivationStore = ActivationStore(context.applicationContext),
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val appContext = context.applicationContext
    /**
     * Unknown server fields are ignored, and with explicitNulls off, absent nullable fields decode
     * as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val contentType = "application/json".toMediaType()
    /**
     * ANDROID_ID can be null, and the fallback keeps a non-null id for every request and for
     * toActivationEntitlement.
     */
    private val deviceId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        ?: "unknown"

    val entitlement: Flow<ActivationEntitlement?> = store.entitlement

    fun isAvailable(): Boolean = "https://api.activation.example".isNotBlank()

    fun supportContactLabel(): String = ""

    fun supportContactValue(): String = ""

    fun supportContactUrl(): String = ""

    suspend fun redeem(code: String): Result<ActivationEntitlement> = withContext(Dispatchers.IO) {
        if (!isAvailable()) {
            return@withContext Result.failure(IllegalStateException(""))
        }
        // A code of only spaces is rejected here, before any network call.
        val trimmed = code.trim()
        if (trimmed.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException(""))
        }
        // Exceptions from the network, decoding or the checks below become a failed Result, and
        // only a success is written to the store.
        runCatching {
            val response = postRedeem(
                path = "/activation/redeem",
                payload = RedeemRequest(
                    code = trimmed,
                    deviceId = deviceId,
                    productKey = "official_web",
                    platform = "android",
                    appVersion = "1.0.2",
                ),
            )
            // Even a 2xx reply fails when ok is false, carrying the server message if it is not
            // blank.
            if (!response.ok) {
                throw IllegalStateException(response.message.ifBlank { "" })
            }
            // A reply with ok true but no entitlement also counts as a failure.
            response.entitlement?.toActivationEntitlement(deviceId)
                ?: throw IllegalStateException("")
        }.onSuccess { entitlement ->
            store.save(entitlement)
        }
    }

    // Any failure (network or store) returns null and leaves the stored entitlement untouched.
    @Suppress("TooGenericExceptionCaught")
    suspend fun refreshStatus(): ActivationEntitlement? = withContext(Dispatchers.IO) {
        if (!isAvailable()) {
            return@withContext null
        }
        runCatching {
            val response = postStatus(
                path = "/activation/status",
                payload = StatusRequest(
                    deviceId = deviceId,
                    productKey = "official_web",
                    platform = "android",
                    appVersion = "1.0.2",
                ),
            )
            // The entitlement is used only when ok is true, so ok false with an entitlement
            // present yields null.
            val entitlement = response.entitlement
                ?.takeIf { response.ok }
                ?.toActivationEntitlement(deviceId)
            // A server answer with no valid entitlement clears the stored one, whereas a thrown
            // error never reaches this branch.
            if (entitlement == null) {
                store.clear()
            } else {
                store.save(entitlement)
            }
            entitlement
        }.getOrNull()
    }

    private suspend fun postRedeem(path: String, payload: RedeemRequest): RedeemResponse = withContext(Dispatchers.IO) {
        val body = json.encodeToString(RedeemRequest.serializer(), payload).toRequestBody(contentType)
        val request = Request.Builder()
            .url("https://api.activation.example".trimEnd('/') + path)
            .post(body)
            .build()
        // The use block closes the response even when decoding throws, and the body is read once
        // as text so it can be decoded as either the error or the success shape.
        client.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (!response.isSuccessful) {
                // A non-2xx body that fails to parse as ActivationErrorResponse, or has a blank
                // message, falls back to the status code, e.g. "HTTP 503".
                val error = runCatching {
                    json.decodeFromString(ActivationErrorResponse.serializer(), text).message
                }.getOrNull()
                throw IllegalStateException(error?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code}")
            }
            json.decodeFromString(RedeemResponse.serializer(), text)
        }
    }

    /**
     * Works the same way as postRedeem, but with the status request and response types.
     */
    private suspend fun postStatus(path: String, payload: StatusRequest): StatusResponse = withContext(Dispatchers.IO) {
        val body = json.encodeToString(StatusRequest.serializer(), payload).toRequestBody(contentType)
        val request = Request.Builder()
            .url("https://api.activation.example".trimEnd('/') + path)
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (!response.isSuccessful) {
                val error = runCatching {
                    json.decodeFromString(ActivationErrorResponse.serializer(), text).message
                }.getOrNull()
                throw IllegalStateException(error?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code}")
            }
            json.decodeFromString(StatusResponse.serializer(), text)
        }
    }
}
