package com.elnoto.yueliuli.subscription

enum class MembershipTier {
    Free,
    Pro,
}
