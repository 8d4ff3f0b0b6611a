package com.elnoto.yueliuli.subscription

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubscriptionConfigTest {
    @Test
    fun onlyAnActiveEntitlementGivesPro() {
        val lifetime = ActivationEntitlement(ActivationPlanType.Lifetime, 1, null, "d", null)
        val future = System.currentTimeMillis() / 1000 + 3600
        val yearly = ActivationEntitlement(ActivationPlanType.Yearly, 1, future, "d", "AB**")
        val expired = yearly.copy(endsAtEpochSeconds = System.currentTimeMillis() / 1000 - 1)

        val active = SubscriptionConfig.currentStatus(lifetime)
        assertEquals(listOf(MembershipTier.Pro, SubscriptionSource.ActivationCode), listOf(active.membershipTier, active.source))
        assertEquals("永久会员 已激活", active.statusMessage)
        assertEquals(MembershipTier.Pro, SubscriptionConfig.currentStatus(yearly).membershipTier)

        for (status in listOf(SubscriptionConfig.currentStatus(expired), SubscriptionConfig.currentStatus())) {
            assertEquals(listOf(MembershipTier.Free, SubscriptionSource.None), listOf(status.membershipTier, status.source))
            assertNull(status.activationEntitlement)
        }
    }
}
