/*
 * Serializable reply holding an ok flag and an entitlement that defaults to null.
 */
package com.elnoto.yueliuli.subscription

import kotlinx.serialization.Serializable

@Serializable
data class StatusResponse(
    val ok: Boolean,
    val entitlement: EntitlementResponse? = null,
)
