package com.elnoto.yueliuli.subscription

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationStoreTest {
    @Test
    fun saveReplacesTheWholeRecordAndClearRemovesIt() = runBlocking {
        val store = ActivationStore(ApplicationProvider.getApplicationContext())
        val lifetime = ActivationEntitlement(ActivationPlanType.Lifetime, 200, null, "dev", null)

        store.save(ActivationEntitlement(ActivationPlanType.Quarterly, 100, 900, "dev", "Q-**"))
        store.save(lifetime)
        assertEquals(lifetime, store.entitlement.first())

        store.clear()
        assertNull(store.entitlement.first())
    }
}
