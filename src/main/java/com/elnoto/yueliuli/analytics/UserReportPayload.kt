/*
 * Bundles one report of device, platform, app version, membership tier, language and a numeric
 * timestamp into one serializable record.
 */
package com.elnoto.yueliuli.analytics

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin generates this class's serializer, using each property name as
 * its field key.
 */
@Serializable
data class UserReportPayload(
    val udid: String,
    val deviceModel: String,
    val systemName: String,
    val systemVersion: String,
    val appVersion: String,
    val buildNumber: String,
    val membershipTier: String,
    val language: String,
    val timestamp: Double
)
