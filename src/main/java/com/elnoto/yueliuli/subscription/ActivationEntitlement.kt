package com.elnoto.yueliuli.subscription

/**
 * A redeemed membership. A null end time means a lifetime entitlement.
 */
data class ActivationEntitlement(
    val planType: ActivationPlanType,
    val startsAtEpochSeconds: Long,
    val endsAtEpochSeconds: Long?,
    val deviceId: String,
    val sourceCodeMasked: String?,
) {
    // Active until its end time; with no end time it never expires.
    fun isActive(): Boolean =
        endsAtEpochSeconds == null || System.currentTimeMillis() / 1000 < endsAtEpochSeconds
}
