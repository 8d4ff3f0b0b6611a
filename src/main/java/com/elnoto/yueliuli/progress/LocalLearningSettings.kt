/*
 * User display and study preferences. The language default is computed from the device locale each
 * time an instance is built without one.
 */
package com.elnoto.yueliuli.progress

data class LocalLearningSettings(
    val showJyutping: Boolean = true,
    val showToneNumbers: Boolean = true,
    val autoPlayAudio: Boolean = false,
    val learningReminder: Boolean = true,
    val displayLanguage: AppDisplayLanguage = AppDisplayLanguage.detectSystem(),
)
