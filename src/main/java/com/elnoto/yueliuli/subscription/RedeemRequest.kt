package com.elnoto.yueliuli.subscription

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(
    val code: String,
    val deviceId: String,
    val productKey: String,
    val platform: String,
    val appVersion: String,
)
