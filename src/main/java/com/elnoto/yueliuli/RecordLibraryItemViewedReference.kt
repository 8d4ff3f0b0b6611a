/*
 * Wraps recording that an item was viewed into a two-argument function, capturing the scope and
 * progress store.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.ProgressStore

import kotlinx.coroutines.CoroutineScope

class RecordLibraryItemViewedReference(
    private val scope: CoroutineScope,
    private val progressStore: ProgressStore,
) : (LearningPack, LearningItem) -> Unit {
    /**
     * Only forwards to recordLibraryItemViewed and adds no logic of its own.
     */
    override fun invoke(pack: LearningPack, item: LearningItem) =
        recordLibraryItemViewed(scope, progressStore, pack, item)
}
