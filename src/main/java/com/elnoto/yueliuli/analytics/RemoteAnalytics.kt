/*
 * Sends app analytics over HTTP from a background coroutine scope. `reportStartup` first posts a
 * startup report to the backend `/report` endpoint and then tracks an `app_open` event. `track`
 * merges device and session properties with the caller's parameters and posts them to the PostHog
 * `/capture/` endpoint when `isPostHogEnabled` allows it. Every request goes through `postJson`,
 * which blocks on the call and logs failures instead of throwing. The session id is fixed per
 * instance, and the user id comes from `ANDROID_ID`.
 */
package com.elnoto.yueliuli.analytics

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.time.Instant
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RemoteAnalytics(
    context: Context,
    private val membershipTierProvider: () -> String = { "" },
    private val client: OkHttpClient = OkHttpClient()
) : Analytics {
    private val appContext = context.applicationContext
    // `SupervisorJob` keeps one failed launch from cancelling the others, and `Dispatchers.IO`
    // suits the blocking `execute` call in `postJson`.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // `encodeDefaults` makes payload fields that still hold their default values appear in the
    // JSON too.
    private val json = Json { encodeDefaults = true }
    // One id is made per instance, so every event from this object shares it.
    private val sessionId = UUID.randomUUID().toString()
    // A null result falls back to "unknown", which gives the user id "android:unknown".
    private val androidDeviceId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    private val userId = "android:$androidDeviceId"
    private val contentType = "application/json".toMediaType()

    // Both steps run in one coroutine, so the startup request finishes or fails before `app_open`
    // is tracked.
    override fun reportStartup() {
        scope.launch {
            sendBackendStartupReport()
            track("app_open", mapOf("launch_source" to "cold_start"))
        }
    }

    override fun track(name: String, parameters: Map<String, String>) {
        if (!isPostHogEnabled()) return

        scope.launch {
            // Map `plus` lets caller keys win, so passing "user_id" replaces the base value, and
            // that value then becomes the `distinctID`.
            val mergedProperties = baseProperties() + parameters
            if (isPostHogEnabled()) {
                sendPostHogEvent(name, mergedProperties)
            }
        }
    }

    // PostHog is only used when both an API key and a host are configured.
    private fun isPostHogEnabled(): Boolean {
        return "".isNotBlank() && "https://us.i.posthog.com".normalizedUrl().isNotBlank()
    }

    private fun sendBackendStartupReport() {
        // `trim` drops the edge space when one part is empty, so an empty manufacturer and model
        // "Pixel" give "Pixel".
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val payload = UserReportPayload(
            udid = userId,
            deviceModel = deviceModel,
            systemName = "Android",
            systemVersion = Build.VERSION.RELEASE ?: "unknown",
            appVersion = "1.0.2",
            buildNumber = "3",
            membershipTier = membershipTierProvider(),
            language = appContext.resources.configuration.locales[0]?.toLanguageTag() ?: "unknown",
            timestamp = System.currentTimeMillis() / 1000.0
        )

        // Trimming the trailing slash makes the join produce one slash before "report".
        val url = "${"https://api.analytics-backend.example/".trimEnd('/')}/report"
        postJson(url, json.encodeToString(UserReportPayload.serializer(), payload), "startup_report")
    }

    private fun sendPostHogEvent(eventName: String, properties: Map<String, String>) {
        val payload = PostHogCapturePayload(
            apiKey = "",
            event = eventName,
            distinctID = properties["user_id"] ?: userId,
            properties = properties,
            timestamp = Instant.now().toString()
        )

        val url = "${"https://us.i.posthog.com".normalizedUrl()}/capture/"
        postJson(url, json.encodeToString(PostHogCapturePayload.serializer(), payload), "posthog:$eventName")
    }

    private fun sendBackendEvent(eventName: String, properties: Map<String, String>) {
        val payload = AnalyticsEventPayload(
            name = eventName,
            properties = properties,
            timestamp = System.currentTimeMillis() / 1000.0
        )

        val url = "${"https://api.analytics-backend.example/".trimEnd('/')}/events"
        postJson(url, json.encodeToString(AnalyticsEventPayload.serializer(), payload), "backend:$eventName")
    }

    // `execute` blocks the calling thread, and `use` closes the response. Non-2xx codes and
    // exceptions are only logged, so callers never learn of a failure.
    private fun postJson(url: String, body: String, logLabel: String) {
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(contentType))
            .build()

        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.d(TAG, "$logLabel failed: HTTP ${response.code}")
                }
            }
        }.onFailure { error ->
            Log.d(TAG, "$logLabel failed: ${error.message}")
        }
    }

    private fun baseProperties(): Map<String, String> {
        // Only the first configured locale is used, with "unknown" when it is null.
        val locale = appContext.resources.configuration.locales[0]?.toLanguageTag() ?: "unknown"
        return mapOf(
            "user_id" to userId,
            "session_id" to sessionId,
            "app_version" to "1.0.2",
            "build_number" to "3",
            "language" to locale,
            "timezone" to TimeZone.getDefault().id,
            "membership_tier" to membershipTierProvider(),
            "platform" to "android",
            "app_platform" to "android",
            "os_name" to "Android",
            "os_version" to (Build.VERSION.RELEASE ?: "unknown"),
            "device_manufacturer" to Build.MANUFACTURER,
            "device_model" to Build.MODEL,
            "device_brand" to Build.BRAND
        )
    }

    private fun String.normalizedUrl(): String {
        val trimmed = trim().trimEnd('/')
        if (trimmed.isBlank()) return ""
        return if ("://" in trimmed) trimmed else "https://$trimmed"
    }

    private companion object {
        const val TAG = ""
    }
}
