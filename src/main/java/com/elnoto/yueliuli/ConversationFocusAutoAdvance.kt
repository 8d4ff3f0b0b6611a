package com.elnoto.yueliuli

import androidx.compose.runtime.MutableState
import com.elnoto.yueliuli.content.LearningItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Waits, then moves to the next item while auto-play is still on; stops auto-play after the last item.
private suspend fun conversationFocusAutoAdvance(
    focusItems: List<LearningItem>,
    isAutoPlaying: MutableState<Boolean>,
    currentIndex: MutableState<Int>,
    onPlayItem: (LearningItem, () -> Unit) -> Unit,
    scope: CoroutineScope,
    autoPlayJob: MutableState<Job?>
) {
    // The two-second pause runs between items; auto-play switched off during it ends the chain at
    // the next check.
    delay(2000L)
    if (!isAutoPlaying.value) return
    // lastIndex is -1 for an empty list, so an empty list just turns auto-play off.
    if (currentIndex.value < focusItems.lastIndex) {
        currentIndex.value = currentIndex.value + 1
        // Each advance plays the next item with autoAdvance set, which keeps the chain of items
        // going.
        playCurrent(focusItems, onPlayItem, currentIndex, scope, isAutoPlaying, autoPlayJob, autoAdvance = true)
    } else {
        isAutoPlaying.value = false
    }
}
