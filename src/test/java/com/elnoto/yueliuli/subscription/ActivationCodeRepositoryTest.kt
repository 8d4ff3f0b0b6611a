package com.elnoto.yueliuli.subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.translation.recordingClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationCodeRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = ActivationStore(context)
    private val requests = mutableListOf<String>()

    @Before
    fun clearStore() = runBlocking { store.clear() }

    private fun repository(answer: (String) -> Pair<Int, String>) =
        ActivationCodeRepository(context, store, recordingClient(requests, answer))

    @Test
    fun redeemSavesTheEntitlementAndRefreshStatusClearsItWhenRefused() = runBlocking {
        val entitlement = """{"planType":"yearly","startsAt":100,"endsAt":4102444800,"sourceCodeMasked":"YL-****"}"""
        val redeemed = repository {
            if (it == "/activation/redeem") 200 to """{"ok":true,"entitlement":$entitlement}""" else 200 to """{"ok":false}"""
        }

        val expected = ActivationEntitlement(ActivationPlanType.Yearly, 100, 4102444800, "unknown", "YL-****")
        assertEquals(expected, redeemed.redeem(" yl-1 ").getOrThrow())
        assertTrue(requests[0].startsWith("/activation/redeem {\"code\":\"yl-1\",\"deviceId\":\"unknown\""))
        assertEquals(expected, store.entitlement.first())

        assertNull(redeemed.refreshStatus())
        assertNull(store.entitlement.first())
    }

    @Test
    fun redeemRefusesBlankCodesAndSurfacesServerRefusals() = runBlocking {
        val repository = repository { 403 to """{"message":"激活码无效"}""" }

        assertTrue(repository.redeem("  ").exceptionOrNull() is IllegalArgumentException)
        assertEquals(emptyList<String>(), requests)
        assertEquals("激活码无效", repository.redeem("BAD").exceptionOrNull()?.message)
        assertEquals("HTTP 500", repository { 500 to "oops" }.redeem("BAD").exceptionOrNull()?.message)
        assertNull(store.entitlement.first())
    }
}
