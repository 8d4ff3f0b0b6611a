/*
 * Membership state assembled by currentStatus; activationEntitlement is non-null only when an
 * active entitlement set the Pro tier.
 */
package com.elnoto.yueliuli.subscription

data class SubscriptionStatus(
    val appChannel: String,
    val paywallEnabled: Boolean,
    val membershipTier: MembershipTier,
    val source: SubscriptionSource,
    val revenueCatConfigured: Boolean,
    val activationCodeEnabled: Boolean,
    val activationEntitlement: ActivationEntitlement?,
    val products: List<SubscriptionProduct>,
    val statusMessage: String,
)
