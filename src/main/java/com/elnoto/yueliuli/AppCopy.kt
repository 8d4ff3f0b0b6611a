package com.elnoto.yueliuli

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.elnoto.yueliuli.progress.LocalLearningSettings

/**
 * Falls back to the zh copy when no provider sets a value higher in the composition.
 */
val LocalAppCopy: ProvidableCompositionLocal<AppCopy> = compositionLocalOf { AppCopy.zh }

private val JYUTPING_TONE_NUMBER_REGEX = Regex("\\d")

/**
 * Returns an empty string when jyutping is hidden. With tone numbers off, every digit is stripped,
 * e.g. "nei5 hou2" becomes "nei hou".
 */
fun displayedPronunciation(pronunciation: String, settings: LocalLearningSettings): String {
    if (!settings.showJyutping) return ""
    return if (settings.showToneNumbers) pronunciation else pronunciation.replace(JYUTPING_TONE_NUMBER_REGEX, "")
}
