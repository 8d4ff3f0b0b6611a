package com.elnoto.yueliuli

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.elnoto.yueliuli.analytics.Analytics
import com.elnoto.yueliuli.analytics.analyticsTextValueOrHash
import com.elnoto.yueliuli.audio.AndroidAudioPlayer
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.practice.AndroidSpeechPracticeRecognizer
import com.elnoto.yueliuli.practice.PracticeRecognizerState
import com.elnoto.yueliuli.practice.PronunciationScore
import com.elnoto.yueliuli.practice.PronunciationScorer
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.reminder.LearningReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readActivePracticeItem(state: MutableState<LearningItem?>): LearningItem? = state.value

private fun writeActivePracticeItem(state: MutableState<LearningItem?>, item: LearningItem?) {
    state.value = item
}

private fun readPracticeMessage(state: MutableState<String?>): String? = state.value

private fun writePracticeMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun readPracticeState(state: MutableState<PracticeRecognizerState>): PracticeRecognizerState = state.value

private fun writePracticeState(state: MutableState<PracticeRecognizerState>, value: PracticeRecognizerState) {
    state.value = value
}

private fun readPracticeScore(state: MutableState<PronunciationScore?>): PronunciationScore? = state.value

private fun writePracticeScore(state: MutableState<PronunciationScore?>, score: PronunciationScore?) {
    state.value = score
}

private fun readReminderMessage(state: MutableState<String?>): String? = state.value

private fun writeReminderMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun handleRecognizedSpeech(
    recognized: String,
    analytics: Analytics,
    practiceState: MutableState<PracticeRecognizerState>,
    activePracticeItem: MutableState<LearningItem?>,
    practiceMessage: MutableState<String?>,
    practiceScore: MutableState<PronunciationScore?>
) {
    // State returns to Idle before scoring so the practice button is no longer shown as listening
    // even when no item is active.
    writePracticeState(practiceState, PracticeRecognizerState.Idle)
    val item = readActivePracticeItem(activePracticeItem)
    // With no active item there is nothing to score against, so only the raw recognized text is
    // shown.
    if (item == null) {
        writePracticeMessage(practiceMessage, "已识别：$recognized")
        return
    }
    val score = PronunciationScorer.score(item.primaryText, recognized)
    writePracticeScore(practiceScore, score)
    analytics.track(
        "practice_scored",
        mapOf("item_id" to item.id, "score" to score.total.toString())
    )
    analytics.track(
        "pronunciation_check_completed",
        mapOf(
            "item_id" to item.id,
            "score" to score.total.toString(),
            "verdict" to score.feedback,
            "recognized" to recognized.take(80)
        )
    )
    // The message is cleared after scoring so the score, not an earlier error or hint, is what
    // remains visible.
    writePracticeMessage(practiceMessage, null)
}

private fun handleRecognitionError(
    analytics: Analytics,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    message: String
) {
    writePracticeState(practiceState, PracticeRecognizerState.Idle)
    writePracticeMessage(practiceMessage, message)
    analytics.track("practice_error", mapOf("message" to message))
}

/**
 * Runs when the microphone permission dialog returns; the item to practise is taken from
 * activePracticeItem, which startPractice set before launching the request.
 */
private fun handlePermissionResult(
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    activePracticeItem: MutableState<LearningItem?>,
    analytics: Analytics,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    granted: Boolean
) {
    if (granted) {
        val currentItem = readActivePracticeItem(activePracticeItem)
        currentItem?.id?.let { itemId ->
            analytics.track("practice_started", mapOf("item_id" to itemId))
            analytics.track("pronunciation_check_started", mapOf("item_id" to itemId))
        }
        // The active item is read again rather than reusing currentItem; both reads see the same
        // state here, and either may be null, so hints drop missing values via listOfNotNull.
        val itemToStart = readActivePracticeItem(activePracticeItem)
        writePracticeState(practiceState, PracticeRecognizerState.Listening)
        practiceRecognizer.start(
            expected = itemToStart?.primaryText,
            hints = listOfNotNull(itemToStart?.primaryText, itemToStart?.pronunciation)
        )
    } else {
        writePracticeMessage(practiceMessage, "需要麦克风权限才能进行跟读练习，请在系统设置中开启麦克风权限后重试。")
        writePracticeState(practiceState, PracticeRecognizerState.Idle)
    }
}

private fun startPractice(
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    context: Context,
    analytics: Analytics,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activePracticeItem: MutableState<LearningItem?>,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    practiceScore: MutableState<PronunciationScore?>,
    item: LearningItem
) {
    writeActivePracticeItem(activePracticeItem, item)
    // Tapping practice again while listening acts as a stop toggle; the item is still recorded as
    // active first, so a later result is scored against the item last tapped.
    if (readPracticeState(practiceState) == PracticeRecognizerState.Listening) {
        practiceRecognizer.stop()
        return
    }
    // Old message and score are cleared only when a new attempt begins, so a stop toggle leaves
    // the previous result on screen.
    writePracticeMessage(practiceMessage, null)
    writePracticeScore(practiceScore, null)
    // Availability is checked before permission so the user is not asked for the microphone on a
    // device that cannot recognize speech anyway.
    if (!practiceRecognizer.isAvailable()) {
        writePracticeMessage(
            practiceMessage,
            "当前设备没有可用的语音识别服务。\n请先到系统设置开启语音输入/语音识别服务（常见路径：设置 > 语言与输入 > 语音输入）。\n若仍不可用，请安装或启用 Google 语音服务后重试。"
        )
        writePracticeState(practiceState, PracticeRecognizerState.Idle)
        return
    }
    val permissionGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    if (permissionGranted) {
        analytics.track("practice_started", mapOf("item_id" to item.id))
        analytics.track("pronunciation_check_started", mapOf("item_id" to item.id))
        writePracticeState(practiceState, PracticeRecognizerState.Listening)
        practiceRecognizer.start(
            expected = item.primaryText,
            hints = listOf(item.primaryText, item.pronunciation)
        )
    } else {
        // Tracking and listening are deferred to handlePermissionResult, which also sets the Idle
        // state and message on denial.
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * When reminders are off any pending reminder is cancelled; on Android 13 and later without
 * notification permission, the permission is requested and nothing is scheduled until this runs
 * again.
 */
private fun recordLearningActivityForReminder(
    learningSettings: LocalLearningSettings,
    reminderScheduler: LearningReminderScheduler,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    reminderMessage: MutableState<String?>
) {
    if (!learningSettings.learningReminder) {
        reminderScheduler.cancel()
        writeReminderMessage(reminderMessage, "学习提醒已关闭。")
        return
    }
    // POST_NOTIFICATIONS exists only from API 33, so older versions skip straight to scheduling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !reminderScheduler.canPostNotifications()) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    val scheduled = reminderScheduler.recordLearningActivity()
    writeReminderMessage(
        reminderMessage,
        if (scheduled) "已安排学习提醒。" else "未开启学习提醒通知。"
    )
}

private fun recordItemProgress(
    pack: LearningPack,
    scope: CoroutineScope,
    progressStore: ProgressStore,
    item: LearningItem
) {
    // Progress is saved as the item's position in the pack; an item not found in pack.items (index
    // -1) is not recorded.
    val index = pack.items.indexOfFirst { it.id == item.id }
    if (index >= 0) {
        // The write runs in the given scope so playback starts without waiting for storage.
        scope.launch {
            progressStore.updateProgressIndex(pack.id, index)
        }
    }
}

private fun playItem(
    audioPlayer: AndroidAudioPlayer,
    speechPlayer: AndroidSpeechPlayer,
    analytics: Analytics,
    pack: LearningPack,
    scope: CoroutineScope,
    progressStore: ProgressStore,
    item: LearningItem,
    onPlaybackMessage: (String?) -> Unit
) {
    playItemWithCompletion(
        audioPlayer,
        speechPlayer,
        analytics,
        pack,
        scope,
        progressStore,
        item,
        onPlaybackMessage,
        null
    )
}

private fun stopPlayback(audioPlayer: AndroidAudioPlayer, speechPlayer: AndroidSpeechPlayer) {
    audioPlayer.stop()
    speechPlayer.stop()
}

/**
 * Recorded audio is preferred over text-to-speech; onCompleted is passed only to the audio player,
 * so it is never invoked on the text-to-speech path.
 */
private fun playItemWithCompletion(
    audioPlayer: AndroidAudioPlayer,
    speechPlayer: AndroidSpeechPlayer,
    analytics: Analytics,
    pack: LearningPack,
    scope: CoroutineScope,
    progressStore: ProgressStore,
    item: LearningItem,
    onPlaybackMessage: (String?) -> Unit,
    onCompleted: (() -> Unit)? = null
) {
    // Clears any earlier playback error before trying again.
    onPlaybackMessage(null)
    recordItemProgress(pack, scope, progressStore, item)
    item.audio?.let { audio ->
        audioPlayer.play(audio, onCompleted = onCompleted)
        // Recorded human audio: remote URLs may be served from the cache
        analytics.track(
            "audio_played",
            mapOf(
                "audio_type" to "human",
                "item_id" to item.id,
                "source_text_or_hash" to "",
                "text_len" to "0",
                "source_text_is_hashed" to "false",
                "from_cache" to if (audio.url?.startsWith("http", ignoreCase = true) == true) "remote_or_cache" else "local",
                "pack_id" to pack.id,
                "module" to pack.kind.analyticsModuleName()
            )
        )
        // Returns so text-to-speech does not also play over the recording.
        return
    }
    // No recorded audio: fall back to text-to-speech
    val ttsError = speechPlayer.play(item.primaryText)
    if (ttsError == null) {
        // The spoken text is passed through analyticsTextValueOrHash, which reports whether the
        // value sent is hashed and its length.
        val textValue = analyticsTextValueOrHash(item.primaryText)
        analytics.track(
            "audio_played",
            mapOf(
                "audio_type" to "tts",
                "item_id" to item.id,
                "source_text_or_hash" to textValue.value,
                "text_len" to textValue.length.toString(),
                "source_text_is_hashed" to textValue.isHashed.toString(),
                "from_cache" to "none",
                "language" to "zh-HK",
                "pack_id" to pack.id,
                "module" to pack.kind.analyticsModuleName()
            )
        )
    } else {
        // Reported as missing audio because neither a recording nor text-to-speech could play the
        // item.
        analytics.track(
            "audio_missing",
            mapOf(
                "item_id" to item.id,
                "pack_id" to pack.id
            )
        )
        onPlaybackMessage(ttsError)
    }
}
