/*
 * Carries the outcome of an activation code redemption for display.
 */
package com.elnoto.yueliuli

data class ActivationRedeemUiResult(
    val success: Boolean,
    val message: String,
)
