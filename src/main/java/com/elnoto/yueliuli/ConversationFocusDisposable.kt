/*
 * Releases conversation playback when its Compose effect is disposed.
 */
package com.elnoto.yueliuli

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class ConversationFocusDisposable(
    private val onStopPlayback: () -> Unit,
    private val autoPlayJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // Cancelled before stopping so a pending job cannot start more playback.
        autoPlayJob.value?.cancel()
        onStopPlayback()
    }
}
