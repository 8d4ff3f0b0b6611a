/*
 * Releases the given speech player when the Compose effect that returned this result is disposed.
 */
package com.elnoto.yueliuli

import androidx.compose.runtime.DisposableEffectResult
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer

class TranslationSpeechPlayerDisposable(
    private val speechPlayer: AndroidSpeechPlayer
) : DisposableEffectResult {
    override fun dispose() {
        speechPlayer.release()
    }
}
