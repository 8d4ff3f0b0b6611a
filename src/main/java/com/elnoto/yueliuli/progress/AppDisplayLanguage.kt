/*
 * Maps the two display languages to the raw tags used for storage, flips between them, and derives
 * a default from the device locale when no stored tag matches.
 */
package com.elnoto.yueliuli.progress

import java.util.Locale

enum class AppDisplayLanguage(val rawValue: String) {
    SimplifiedChinese("zh-Hans"),
    English("en");

    val isEnglish: Boolean
        get() = this == English

    fun toggled(): AppDisplayLanguage = when (this) {
        SimplifiedChinese -> English
        English -> SimplifiedChinese
    }

    companion object {
        fun fromRawValue(rawValue: String?): AppDisplayLanguage? =
            entries.firstOrNull { it.rawValue == rawValue }

        fun detectSystem(): AppDisplayLanguage {
            val systemLanguage = Locale.getDefault().toLanguageTag()
            // Any tag starting with "en", such as en-GB, gives English, and every other locale
            // falls back to SimplifiedChinese.
            return if (systemLanguage.startsWith("en", ignoreCase = true)) {
                English
            } else {
                SimplifiedChinese
            }
        }
    }
}
