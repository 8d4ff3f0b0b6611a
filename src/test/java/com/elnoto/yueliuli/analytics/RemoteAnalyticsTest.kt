/*
 * Checks that reportStartup posts one user report to /report with exactly the listed keys, sent
 * through the recording client shared with the translation tests. The report goes out in the
 * background, so the test polls the shared list for up to ten seconds before reading it.
 */
package com.elnoto.yueliuli.analytics

import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.translation.recordingClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteAnalyticsTest {
    @Test
    fun reportStartupSendsTheUserReportWithItsWireKeys() {
        val requests = mutableListOf<String>()
        RemoteAnalytics(
            ApplicationProvider.getApplicationContext(),
            membershipTierProvider = { "Pro" },
            client = recordingClient(requests) { 200 to "{}" },
        ).reportStartup()

        val deadline = System.currentTimeMillis() + 10_000
        while (synchronized(requests) { requests.isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Each recorded entry is the path, a space, then the body. limit 2 keeps any spaces inside
        // the body. single fails if more than one request arrived.
        val (path, body) = synchronized(requests) { requests.single() }.split(" ", limit = 2)
        val payload = Json.parseToJsonElement(body).jsonObject

        assertEquals("/report", path)
        assertEquals(
            setOf("udid", "deviceModel", "systemName", "systemVersion", "appVersion", "buildNumber", "membershipTier", "language", "timestamp"),
            payload.keys,
        )
        // The udid expected under Robolectric.
        assertEquals("android:unknown", payload["udid"]!!.jsonPrimitive.content)
        // Comes from the membershipTierProvider given above.
        assertEquals("Pro", payload["membershipTier"]!!.jsonPrimitive.content)
    }
}
