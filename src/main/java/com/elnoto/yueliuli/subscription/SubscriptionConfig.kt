/*
 * Builds membership status from an optional activation entitlement, with store purchases switched
 * off. currentStatus keeps the entitlement only if it reports active, then derives tier, source
 * and message from that single value and attaches the fixed product list.
 */
package com.elnoto.yueliuli.subscription

object SubscriptionConfig {
    val products: List<SubscriptionProduct> = listOf(
        SubscriptionProduct(id = "com.yueliuli.membership.monthly", displayName = "月度会员"),
        SubscriptionProduct(id = "com.yueliuli.membership.yearly", displayName = "年度会员"),
        SubscriptionProduct(id = "com.yueliuli.membership.lifetime", displayName = "永久会员"),
    )

    fun currentStatus(activationEntitlement: ActivationEntitlement? = null): SubscriptionStatus {
        // Store paywall is off; membership is unlocked through activation codes only.
        val storeEnabled = false
        val activationEnabled = true
        // An inactive entitlement becomes null here, so it yields Free and source None and is left
        // out of the status.
        val effectiveActivation = activationEntitlement?.takeIf { it.isActive() }
        val tier = if (effectiveActivation != null) MembershipTier.Pro else MembershipTier.Free
        val source = when {
            effectiveActivation != null -> SubscriptionSource.ActivationCode
            else -> SubscriptionSource.None
        }
        return SubscriptionStatus(
            appChannel = "official_web",
            paywallEnabled = storeEnabled,
            membershipTier = tier,
            source = source,
            revenueCatConfigured = false,
            activationCodeEnabled = activationEnabled,
            activationEntitlement = effectiveActivation,
            products = products,
            statusMessage = when {
                // The message uses displayName below, so an active Yearly code shows that plan's
                // label followed by the activated suffix.
                effectiveActivation != null -> "${effectiveActivation.planType.displayName()} 已激活"
                else -> "官网版请联系客服获取激活码后开通会员。"
            },
        )
    }
}

/**
 * Quarterly has no matching entry in products, so its label exists only here.
 */
fun ActivationPlanType.displayName(): String = when (this) {
    ActivationPlanType.Quarterly -> "季度会员"
    ActivationPlanType.Yearly -> "年度会员"
    ActivationPlanType.Lifetime -> "永久会员"
}
