/*
 * Runs when the effect leaves composition and tears down both audio players.
 */
package com.elnoto.yueliuli

import androidx.compose.runtime.DisposableEffectResult

import com.elnoto.yueliuli.audio.AndroidAudioPlayer
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer

class PlayerDisposableEffect(
    private val audioPlayer: AndroidAudioPlayer,
    private val listener: PlaybackErrorListener,
    private val speechPlayer: AndroidSpeechPlayer,
) : DisposableEffectResult {
    /**
     * Removes the error listener and clears the error callback before releasing. After release,
     * the player no longer holds a reference to the state-backed listener.
     */
    override fun dispose() {
        audioPlayer.removeListener(listener)
        audioPlayer.setOnErrorListener(null)
        audioPlayer.release()
        speechPlayer.release()
    }
}
