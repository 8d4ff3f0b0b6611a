package com.elnoto.yueliuli

import androidx.compose.runtime.MutableState
import com.elnoto.yueliuli.content.LearningItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Cancels any pending advance and clears the flag before stopping playback, so a completion
 * callback arriving afterwards finds auto-play off and does not start the next item.
 */
private fun stopAutoPlay(
    onStopPlayback: () -> Unit,
    autoPlayJob: MutableState<Job?>,
    isAutoPlaying: MutableState<Boolean>,
) {
    autoPlayJob.value?.cancel()
    autoPlayJob.value = null
    isAutoPlaying.value = false
    onStopPlayback()
}

private fun playCurrent(
    focusItems: List<LearningItem>,
    onPlayItem: (LearningItem, () -> Unit) -> Unit,
    currentIndex: MutableState<Int>,
    scope: CoroutineScope,
    isAutoPlaying: MutableState<Boolean>,
    autoPlayJob: MutableState<Job?>,
    autoAdvance: Boolean,
) {
    // An empty list or out-of-range index plays nothing.
    val currentItem = focusItems.getOrNull(currentIndex.value) ?: return
    onPlayItem(currentItem) {
        // When playback of the current item finishes, continue with the next one while auto-play is on
        if (autoAdvance && isAutoPlaying.value) {
            // Keeps at most one pending advance job.
            autoPlayJob.value?.cancel()
            autoPlayJob.value = scope.launch {
                // Auto-play may have been stopped between the callback and this coroutine
                // starting.
                if (!isAutoPlaying.value) return@launch
                val nextIndex = currentIndex.value + 1
                // Past the last item, auto-play ends instead of wrapping around.
                if (nextIndex > focusItems.lastIndex) {
                    isAutoPlaying.value = false
                    autoPlayJob.value = null
                    return@launch
                }
                currentIndex.value = nextIndex
                playCurrent(focusItems, onPlayItem, currentIndex, scope, isAutoPlaying, autoPlayJob, true)
            }
        }
    }
}
