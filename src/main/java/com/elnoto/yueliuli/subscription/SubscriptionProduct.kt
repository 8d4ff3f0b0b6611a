/*
 * Immutable pairing of a product identifier with the label shown to users.
 */
package com.elnoto.yueliuli.subscription

data class SubscriptionProduct(
    val id: String,
    val displayName: String,
)
