package com.elnoto.yueliuli

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.elnoto.yueliuli.analytics.Analytics
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.reminder.LearningReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isLearned is the current state; every write and event uses its negation.
 */
private fun toggleLearned(
    pack: LearningPack,
    item: LearningItem,
    isLearned: Boolean,
    analytics: Analytics,
    scope: CoroutineScope,
    progressStore: ProgressStore,
    learningSettings: LocalLearningSettings,
    reminderScheduler: LearningReminderScheduler,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    reminderMessage: MutableState<String>
) {
    val itemIndex = pack.items.indexOfFirst { it.id == item.id }
    val completedAll = itemIndex == pack.items.lastIndex
    // Completion fires only when marking (not unmarking) the last item, and is tracked
    // synchronously before the launch; an item not found gives -1, which equals lastIndex only for
    // an empty pack.
    if (!isLearned && completedAll) {
        analytics.track(
            "lesson_completed",
            mapOf(
                "pack_id" to pack.id,
                "module" to pack.kind.analyticsModuleName(),
                "items_count" to pack.items.size.toString()
            )
        )
    }
    // Progress is keyed per pack and item, so the same item id in two packs keeps separate learned
    // and favorite state.
    val progressKey = "${pack.id}:${item.id}"
    scope.launch {
        analytics.track(
            "learned_toggled",
            mapOf(
                "item_id" to item.id,
                "learned" to (!isLearned).toString()
            )
        )
        progressStore.setLearned(progressKey, !isLearned)
        // A missing item (index -1) still gets its learned flag saved but never moves the progress
        // index.
        if (!isLearned && itemIndex >= 0) {
            progressStore.updateProgressIndex(pack.id, itemIndex)
        }
        // Only marking an item learned counts as activity for the reminder; unmarking does not.
        if (!isLearned) {
            recordLearningActivityForReminder(
                learningSettings,
                reminderScheduler,
                notificationPermissionLauncher,
                reminderMessage
            )
        }
    }
}

private fun toggleFavorite(
    pack: LearningPack,
    item: LearningItem,
    isFavorite: Boolean,
    scope: CoroutineScope,
    analytics: Analytics,
    progressStore: ProgressStore
) {
    val progressKey = "${pack.id}:${item.id}"
    scope.launch {
        analytics.track(
            "favorite_toggled",
            mapOf(
                "item_id" to item.id,
                "favorite" to (!isFavorite).toString()
            )
        )
        progressStore.setFavorite(progressKey, !isFavorite)
    }
}

/**
 * These strings are the module values sent with lesson_completed; renaming one splits analytics
 * history.
 */
private fun LearningPackKind.analyticsModuleName(): String {
    return when (this) {
        LearningPackKind.Basics -> "basics"
        LearningPackKind.Phrases -> "phrases"
        LearningPackKind.Dialogues -> "dialogues"
        LearningPackKind.VocabFlash -> "vocab_flash"
        LearningPackKind.Poetry -> "poetry"
        LearningPackKind.Cards -> "cards"
    }
}
