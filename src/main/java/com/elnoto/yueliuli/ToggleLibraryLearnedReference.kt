/*
 * Wraps the learned toggle into a three-argument function, capturing the scope, analytics and
 * progress store.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.analytics.RemoteAnalytics
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.ProgressStore

import kotlinx.coroutines.CoroutineScope

class ToggleLibraryLearnedReference(
    private val scope: CoroutineScope,
    private val analytics: RemoteAnalytics,
    private val progressStore: ProgressStore,
) : (LearningPack, LearningItem, Boolean) -> Unit {
    /**
     * shouldLearn is the desired learned state. It is passed to toggleLibraryLearned as is,
     * together with the captured dependencies.
     */
    override fun invoke(pack: LearningPack, item: LearningItem, shouldLearn: Boolean) =
        toggleLibraryLearned(scope, analytics, progressStore, pack, item, shouldLearn)
}
