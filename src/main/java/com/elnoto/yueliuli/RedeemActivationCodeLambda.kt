/*
 * Redeems an activation code and turns the outcome into a success flag and a message for display.
 * Analytics events are sent at submission, then on success or failure.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.analytics.RemoteAnalytics
import com.elnoto.yueliuli.subscription.ActivationCodeRepository
import com.elnoto.yueliuli.subscription.SubscriptionStatus
import com.elnoto.yueliuli.subscription.displayName

class RedeemActivationCodeLambda(
    private val analytics: RemoteAnalytics,
    private val subscriptionStatus: SubscriptionStatus,
    private val activationRepository: ActivationCodeRepository,
) : suspend (String) -> ActivationRedeemUiResult {
    override suspend fun invoke(code: String): ActivationRedeemUiResult {
        // Sent before the redeem call, so every attempt is counted, even ones that throw or fail.
        analytics.track("activation_code_submitted", mapOf("channel" to subscriptionStatus.appChannel))
        // The code goes to the repository unchanged, with no trimming or case handling. redeem
        // returns a Result. onSuccess tracks the event without changing that Result, and fold then
        // maps it to the UI result.
        return code.let { activationRepository.redeem(it) }
            .onSuccess { entitlement ->
                analytics.track(
                    "activation_code_redeemed",
                    mapOf("plan_type" to entitlement.planType.wireValue, "channel" to subscriptionStatus.appChannel),
                )
            }
            .fold(
                onSuccess = { entitlement -> ActivationRedeemUiResult(true, "${entitlement.planType.displayName()} 已激活") },
                onFailure = { error ->
                    analytics.track(
                        "activation_code_failed",
                        mapOf("message" to (error.message ?: "unknown"), "channel" to subscriptionStatus.appChannel),
                    )
                    ActivationRedeemUiResult(false, error.message ?: "激活失败，请稍后重试。")
                },
            )
    }
}
