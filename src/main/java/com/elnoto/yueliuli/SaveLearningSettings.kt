/*
 * Forwards learning settings unchanged to the progress store, suspending until the update call
 * returns.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore

internal suspend fun saveLearningSettings(
    store: ProgressStore,
    settings: LocalLearningSettings
) {
    store.updateLearningSettings(settings)
}
