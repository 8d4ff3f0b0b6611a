package com.elnoto.yueliuli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.ui.components.UnifiedVoicePracticeControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// This file holds one part of the conversation screens: the focus-detail page and
// the handlers for its previous, next, replay and auto-play controls.

@Composable
private fun focusDetailPage(
    isDialoguePack: Boolean,
    focusItems: List<LearningItem>,
    learningSettings: LocalLearningSettings,
    currentIndexDelegate: MutableState<Int>,
    showTranslationDelegate: MutableState<Boolean>,
    item: LearningItem,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    onStartPractice: (LearningItem) -> Unit,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Dialogue packs show the whole thread, and selecting a line only moves the shared index;
        // the play and practice controls appear only for single phrases.
        if (isDialoguePack) {
            DialogueFocusThread(
                items = focusItems,
                currentIndex = currentIndexDelegate.value,
                learningSettings = learningSettings,
                showTranslation = showTranslationDelegate.value,
                onSelect = { currentIndexDelegate.value = it }
            )
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PhraseFocusBubble(item = item, learningSettings = learningSettings)
                Spacer(Modifier.height(24.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The completion callback is null, so this button plays the phrase once and
                    // does not chain to the next item.
                    SymbolActionPill(
                        text = "▶",
                        enabled = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { onPlayItem(item, null) }
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Practice always targets the item passed to this page, not a value re-read from
                // the index.
                UnifiedVoicePracticeControl(
                    isPracticeListening = isPracticeListening,
                    isPracticeScoring = isPracticeScoring,
                    onStartPractice = { onStartPractice(item) }
                )
            }
        }
    }
}

private fun previousItemClick(
    currentIndexDelegate: MutableState<Int>,
    onStopPlayback: () -> Unit,
    autoPlayJobDelegate: MutableState<Job?>,
    isAutoPlayingDelegate: MutableState<Boolean>,
    focusItems: List<LearningItem>,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    scope: CoroutineScope
) {
    // On the first item the tap is ignored entirely; auto-play is not stopped and nothing replays.
    if (currentIndexDelegate.value > 0) {
        stopAutoPlay(
            onStopPlayback,
            autoPlayJobDelegate,
            isAutoPlayingDelegate
        )
        currentIndexDelegate.value -= 1
        // The false argument plays only the newly selected item once; manual navigation never
        // resumes auto-play.
        playCurrent(
            focusItems,
            onPlayItem,
            currentIndexDelegate,
            scope,
            isAutoPlayingDelegate,
            autoPlayJobDelegate,
            false
        )
    }
}

private fun replayCurrent(
    focusItems: List<LearningItem>,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    currentIndexDelegate: MutableState<Int>,
    scope: CoroutineScope,
    isAutoPlayingDelegate: MutableState<Boolean>,
    autoPlayJobDelegate: MutableState<Job?>
) {
    // Replays the item at the current index without stopping auto-play first, and passes false
    // like the other manual controls.
    playCurrent(
        focusItems,
        onPlayItem,
        currentIndexDelegate,
        scope,
        isAutoPlayingDelegate,
        autoPlayJobDelegate,
        false
    )
}

private fun nextItemClick(
    focusItems: List<LearningItem>,
    currentIndexDelegate: MutableState<Int>,
    onStopPlayback: () -> Unit,
    autoPlayJobDelegate: MutableState<Job?>,
    isAutoPlayingDelegate: MutableState<Boolean>,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    scope: CoroutineScope
) {
    // Guarded by lastIndex, so on the last item the tap does nothing: playback is not stopped and
    // auto-play keeps its state. With an empty list lastIndex is -1, so nothing happens.
    if (currentIndexDelegate.value < focusItems.lastIndex) {
        // Auto-play is stopped before the index moves, so a running job cannot advance past the
        // item the user just picked.
        stopAutoPlay(
            onStopPlayback,
            autoPlayJobDelegate,
            isAutoPlayingDelegate
        )
        currentIndexDelegate.value += 1
        playCurrent(
            focusItems,
            onPlayItem,
            currentIndexDelegate,
            scope,
            isAutoPlayingDelegate,
            autoPlayJobDelegate,
            false
        )
    }
}

private fun toggleAutoPlay(
    isAutoPlayingDelegate: MutableState<Boolean>,
    onStopPlayback: () -> Unit,
    autoPlayJobDelegate: MutableState<Job?>,
    focusItems: List<LearningItem>,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    currentIndexDelegate: MutableState<Int>,
    scope: CoroutineScope
) {
    // Acts as a toggle: a second tap while auto-playing stops it instead of starting a second run.
    if (isAutoPlayingDelegate.value) {
        stopAutoPlay(
            onStopPlayback,
            autoPlayJobDelegate,
            isAutoPlayingDelegate
        )
    } else {
        // The flag is set before playCurrent is called with true, so the flag already reads as
        // playing when that call starts.
        isAutoPlayingDelegate.value = true
        playCurrent(
            focusItems,
            onPlayItem,
            currentIndexDelegate,
            scope,
            isAutoPlayingDelegate,
            autoPlayJobDelegate,
            true
        )
    }
}

/**
 * Advances the index without stopping or starting playback, and stays on the last item. It is
 * usable where playback is handled separately.
 */
private fun skipToNextItem(
    focusItems: List<LearningItem>,
    currentIndexDelegate: MutableState<Int>
) {
    if (currentIndexDelegate.value < focusItems.lastIndex) {
        currentIndexDelegate.value += 1
    }
}
