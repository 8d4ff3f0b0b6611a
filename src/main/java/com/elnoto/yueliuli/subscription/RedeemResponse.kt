package com.elnoto.yueliuli.subscription

import kotlinx.serialization.Serializable

/**
 * message and entitlement may be absent from the payload.
 */
@Serializable
data class RedeemResponse(
    val ok: Boolean,
    val message: String = "",
    val entitlement: EntitlementResponse? = null,
)
