package com.elnoto.yueliuli.subscription

/**
 * wireValue is the plan's name in the activation server's JSON and in ActivationStore.
 */
enum class ActivationPlanType(val wireValue: String) {
    Quarterly("quarterly"),
    Yearly("yearly"),
    Lifetime("lifetime"),
    ;

    companion object {
        // An unknown or absent value gives null.
        fun fromWireValue(value: String?): ActivationPlanType? = entries.firstOrNull { it.wireValue == value }
    }
}
