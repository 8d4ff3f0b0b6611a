/*
 * Wraps library item playback in a function object. It captures the players, analytics and message
 * state, so callers pass only the item.
 */
package com.elnoto.yueliuli

import androidx.compose.runtime.MutableState

import com.elnoto.yueliuli.analytics.RemoteAnalytics
import com.elnoto.yueliuli.audio.AndroidAudioPlayer
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer
import com.elnoto.yueliuli.content.LearningItem

class PlayLibraryItemReference(
    private val audioPlayer: AndroidAudioPlayer,
    private val speechPlayer: AndroidSpeechPlayer,
    private val analytics: RemoteAnalytics,
    private val playbackMessage: MutableState<String>,
) : (LearningItem) -> Unit {
    /**
     * Delegates straight to playLibraryItem with the captured dependencies, in a fixed argument
     * order.
     */
    override fun invoke(item: LearningItem) =
        playLibraryItem(audioPlayer, speechPlayer, analytics, playbackMessage, item)
}
