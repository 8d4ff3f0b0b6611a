/*
 * Wraps the favourite toggle into a three-argument function, capturing the scope, analytics and
 * progress store.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.analytics.RemoteAnalytics
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.ProgressStore

import kotlinx.coroutines.CoroutineScope

class ToggleLibraryFavoriteReference(
    private val scope: CoroutineScope,
    private val analytics: RemoteAnalytics,
    private val progressStore: ProgressStore,
) : (LearningPack, LearningItem, Boolean) -> Unit {
    /**
     * The Boolean is the target state, not a flip request. It is passed to toggleLibraryFavorite
     * unchanged.
     */
    override fun invoke(pack: LearningPack, item: LearningItem, shouldFavorite: Boolean) =
        toggleLibraryFavorite(scope, analytics, progressStore, pack, item, shouldFavorite)
}
