package com.elnoto.yueliuli.subscription

import kotlinx.serialization.Serializable

/**
 * The entitlement as the activation server sends it; times are epoch seconds.
 */
@Serializable
data class EntitlementResponse(
    val planType: String,
    val startsAt: Long,
    val endsAt: Long? = null,
    val sourceCodeMasked: String? = null,
) {
    // An unknown plan type gives null, which the repository treats as no entitlement.
    fun toActivationEntitlement(deviceId: String): ActivationEntitlement? =
        ActivationPlanType.fromWireValue(planType)?.let {
            ActivationEntitlement(
                planType = it,
                startsAtEpochSeconds = startsAt,
                endsAtEpochSeconds = endsAt,
                deviceId = deviceId,
                sourceCodeMasked = sourceCodeMasked,
            )
        }
}
