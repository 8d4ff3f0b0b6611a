/*
 * Where membership came from; currentStatus yields only None or ActivationCode.
 */
package com.elnoto.yueliuli.subscription

enum class SubscriptionSource {
    None,
    Store,
    ActivationCode,
}
