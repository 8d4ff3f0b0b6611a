/*
 * Reports audio player failures to the UI by writing into observable message state.
 */
package com.elnoto.yueliuli

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlaybackErrorListener(
    private val playbackMessage: MutableState<String>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Uses the error's message if it has one, otherwise its code name. The prefix is always
        // Chinese.
        playbackMessage.value = "音频播放失败：${error.message ?: error.errorCodeName}"
    }
}
