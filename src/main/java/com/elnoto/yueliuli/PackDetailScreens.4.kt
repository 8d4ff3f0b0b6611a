package com.elnoto.yueliuli

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.elnoto.yueliuli.analytics.Analytics
import com.elnoto.yueliuli.audio.AndroidAudioPlayer
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer
import com.elnoto.yueliuli.content.LearningAudio
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.practice.AndroidSpeechPracticeRecognizer
import com.elnoto.yueliuli.practice.PracticeRecognizerState
import com.elnoto.yueliuli.practice.PronunciationScore
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.reminder.LearningReminderScheduler
import com.elnoto.yueliuli.ui.components.PronunciationResultSheet
import kotlinx.coroutines.launch

// Detail screen for a learning pack: holds practice and reminder state, starts the lesson effect,
// wires the speech recognizer and permission launchers, and shows the layout for the pack kind.
@Composable
fun PackDetail(
    pack: LearningPack,
    onBack: () -> Unit,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    progressStore: ProgressStore,
    reminderScheduler: LearningReminderScheduler,
    audioPlayer: AndroidAudioPlayer,
    speechPlayer: AndroidSpeechPlayer,
    playbackMessage: String?,
    onPlaybackMessage: (String?) -> Unit,
    onPlayAudio: (LearningAudio) -> Unit,
    analytics: Analytics,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var activePracticeItem by remember { mutableStateOf<LearningItem?>(null) }
    var practiceMessage by remember { mutableStateOf<String?>(null) }
    var practiceState by remember { mutableStateOf(PracticeRecognizerState.Idle) }
    var practiceScore by remember { mutableStateOf<PronunciationScore?>(null) }
    var reminderMessage by remember { mutableStateOf<String?>(null) }
    // Runs once per pack id, so opening a pack resets its progress index to 0 and logs one lesson
    // start, but recomposition of the same pack does neither.
    LaunchedEffect(pack.id) {
        progressStore.updateProgressIndex(pack.id, 0)
        analytics.track(
            name = "lesson_started",
            parameters = mapOf(
                "pack_id" to pack.id,
                "module" to analyticsModuleName(pack.kind),
                "source" to "pack_detail",
            ),
        )
    }
    // Keyed only on context, so the recognizer and its callbacks survive recomposition; the
    // callbacks write the remembered state holders, so they always see the current active item
    // rather than a stale copy.
    val practiceRecognizer = remember(context) {
        AndroidSpeechPracticeRecognizer(
            context.applicationContext,
            { transcript ->
                practiceState = PracticeRecognizerState.Idle
                // Read once into a local so the null check and the use see the same value even if
                // a new practice starts meanwhile.
                val item = activePracticeItem
                if (item == null) {
                    practiceMessage = "当前没有可评估的句子。"
                    analytics.track(
                        name = "pronunciation_practice_failed",
                        parameters = mapOf("reason" to "missing_active_item"),
                    )
                } else {
                    // The score is set before the message so the result sheet at the bottom
                    // appears as soon as a transcript arrives; a null item never produces a score.
                    practiceScore = scorePracticeAttempt(
                        sentence = item.spokenPracticeSentence(),
                        transcript = transcript,
                    )
                    practiceMessage = "评估结果已生成。"
                    analytics.track(
                        name = "pronunciation_practice_completed",
                        parameters = mapOf("has_active_item" to "true"),
                    )
                }
            },
            { message ->
                practiceState = PracticeRecognizerState.Idle
                practiceMessage = "语音评估暂不可用：$message"
                analytics.track(
                    name = "pronunciation_practice_failed",
                    parameters = mapOf("reason" to "recognition_error"),
                )
            },
            { state ->
                practiceState = state
            },
        )
    }
    val microphonePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // If the active item was cleared while the permission dialog was open, a grant starts
            // nothing and the state stays as it was.
            activePracticeItem?.let { item ->
                analytics.track(
                    name = "pronunciation_practice_started",
                    parameters = mapOf("permission_requested" to "true"),
                )
                // Processing is set before start so the layout shows the busy flag at once; the
                // recognizer's state callback then moves it on, and the result and error callbacks
                // put it back to Idle.
                practiceState = PracticeRecognizerState.Processing
                practiceRecognizer.start(PronunciationLanguageTag)
            }
        } else {
            // A denial resets to Idle so the busy flag never sticks after the dialog closes.
            practiceState = PracticeRecognizerState.Idle
            practiceMessage = "需要麦克风权限才能进行语音评估。"
            analytics.track(
                name = "pronunciation_practice_failed",
                parameters = mapOf("reason" to "microphone_permission_denied"),
            )
        }
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        reminderMessage = if (granted && reminderScheduler.recordLearningActivity()) {
            "已安排学习提醒。"
        } else {
            "未开启学习提醒通知。"
        }
    }

    // The recognizer is released when it is replaced or this screen leaves composition, so a
    // context change never leaves two recognizers alive.
    DisposableEffect(practiceRecognizer) {
        onDispose {
            practiceRecognizer.destroy()
        }
    }

    // Clears the old message and score before anything else, so a retry never shows the previous
    // result while the new attempt runs.
    fun startPractice(item: LearningItem) {
        activePracticeItem = item
        practiceMessage = null
        practiceScore = null
        analytics.track(
            name = "pronunciation_practice_started",
            parameters = mapOf("permission_requested" to "false"),
        )
        // Availability is checked before permission, so a device without recognition never shows
        // the microphone prompt.
        if (!practiceRecognizer.isAvailable()) {
            practiceMessage = "当前设备暂不支持本地中文语音识别。"
            analytics.track(
                name = "pronunciation_practice_failed",
                parameters = mapOf("reason" to "speech_recognition_unavailable"),
            )
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            practiceState = PracticeRecognizerState.Processing
            practiceRecognizer.start(PronunciationLanguageTag)
        } else {
            // Recognition then starts from the launcher callback, which reads the active item set
            // above.
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    fun toggleLearned(item: LearningItem, learned: Boolean) {
        // Storage and the reminder steps run in a coroutine so the toggle does not block
        // composition; the reminder is only touched when marking an item as learned, never when
        // clearing it.
        scope.launch {
            val key = item.learningKey(pack.id)
            progressStore.setLearned(key, learned)
            analytics.track(
                name = "knowledge_point_checked",
                parameters = mapOf(
                    "pack_id" to pack.id,
                    "module" to analyticsModuleName(pack.kind),
                    "item_id" to item.id,
                    "learned" to learned.toString(),
                ),
            )
            if (learned) {
                // The notification permission is requested only when scheduling fails and
                // reminders are switched on in settings; with reminders off, a failed schedule is
                // silent.
                if (reminderScheduler.recordLearningActivity()) {
                    reminderMessage = "已安排学习提醒。"
                } else if (learningSettings.remindersEnabled) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    fun toggleFavorite(item: LearningItem, favorite: Boolean) {
        scope.launch {
            progressStore.setFavorite(
                key = item.learningKey(pack.id),
                favorite = favorite,
            )
            analytics.track(
                name = "knowledge_point_favorited",
                parameters = mapOf(
                    "pack_id" to pack.id,
                    "module" to analyticsModuleName(pack.kind),
                    "item_id" to item.id,
                    "favorite" to favorite.toString(),
                ),
            )
        }
    }

    fun recordItemProgress(item: LearningItem) {
        scope.launch {
            // indexOfFirst gives -1 when the item is not in this pack, and that -1 is stored as
            // is.
            progressStore.updateProgressIndex(pack.id, pack.items.indexOfFirst { it.id == item.id })
        }
    }

    fun playItem(item: LearningItem) {
        analytics.track(
            name = "lesson_audio_played",
            parameters = mapOf(
                "pack_id" to pack.id,
                "module" to analyticsModuleName(pack.kind),
                "item_id" to item.id,
                "mode" to "single",
            ),
        )
        recordItemProgress(item)
        // A bundled audio cue takes priority; speech synthesis is used only when the item has no
        // cue. A failed cue is not followed by synthesis here, unlike the sequence path.
        item.audioCue?.let { cue ->
            when (val result = audioPlayer.play(cue)) {
                // Started leaves the current playback message untouched, while a started synthesis
                // clears it.
                AudioPlaybackResult.Started -> Unit
                AudioPlaybackResult.MissingAsset ->
                    onPlaybackMessage("暂无本地音频，先查看中文和拼音。")
                AudioPlaybackResult.Failed ->
                    onPlaybackMessage("音频播放失败，已保留中文和拼音。")
                is AudioPlaybackResult.Unsupported ->
                    onPlaybackMessage("当前系统暂不支持播放${result.reason}音频。")
            }
        } ?: run {
            when (speechPlayer.speak(item.spokenPracticeText())) {
                AndroidSpeechPlayResult.Started -> onPlaybackMessage(null)
                AndroidSpeechPlayResult.Unsupported ->
                    onPlaybackMessage("当前系统暂不支持中文语音合成。")
                AndroidSpeechPlayResult.Failed ->
                    onPlaybackMessage("语音合成失败，已保留中文和拼音。")
            }
        }
    }

    // Used for back-to-back playback: onComplete is handed to whichever player starts so the
    // caller can queue the next item.
    fun playItemWithCompletion(item: LearningItem, onComplete: (() -> Unit)?) {
        analytics.track(
            name = "lesson_audio_played",
            parameters = mapOf(
                "pack_id" to pack.id,
                "module" to analyticsModuleName(pack.kind),
                "item_id" to item.id,
                "mode" to "sequence",
            ),
        )
        recordItemProgress(item)
        // Both players are stopped first so a previous item's completion callback does not overlap
        // the new one.
        audioPlayer.stop()
        speechPlayer.stop()
        // A missing cue and every failed cue outcome all become false, so speech synthesis always
        // gets a turn when bundled audio did not start.
        val handledByAudio = item.audioCue?.let { cue ->
            when (val result = audioPlayer.play(cue, onComplete)) {
                AudioPlaybackResult.Started -> true
                AudioPlaybackResult.MissingAsset -> {
                    onPlaybackMessage("暂无本地音频，先查看中文和拼音。")
                    false
                }
                AudioPlaybackResult.Failed -> {
                    onPlaybackMessage("音频播放失败，已保留中文和拼音。")
                    false
                }
                is AudioPlaybackResult.Unsupported -> {
                    onPlaybackMessage("当前系统暂不支持播放${result.reason}音频。")
                    false
                }
            }
        } ?: false
        // When both bundled audio and synthesis fail, onComplete is never called, so a sequence
        // stops here rather than skipping ahead.
        if (!handledByAudio) {
            when (speechPlayer.speak(item.spokenPracticeText(), onComplete)) {
                AndroidSpeechPlayResult.Started -> onPlaybackMessage(null)
                AndroidSpeechPlayResult.Unsupported ->
                    onPlaybackMessage("当前系统暂不支持中文语音合成。")
                AndroidSpeechPlayResult.Failed ->
                    onPlaybackMessage("语音合成失败，已保留中文和拼音。")
            }
        }
    }

    fun stopPlayback() {
        audioPlayer.stop()
        speechPlayer.stop()
    }

    // Basics and VocabFlash, Poetry and the fallback layouts play single items; only Phrases and
    // Dialogues get sequence playback and a stop action. Basics alone gets no favorite toggle.
    when (pack.kind) {
        LearningPackKind.Basics -> BasicsPackDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isListeningForPractice = practiceState == PracticeRecognizerState.Listening,
            isProcessingPractice = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = ::playItem,
            onToggleLearned = ::toggleLearned,
            onRecordItemProgress = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
        // Any kind not listed falls to the cards layout.
        LearningPackKind.Phrases,
        LearningPackKind.Dialogues -> ConversationPackDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isListeningForPractice = practiceState == PracticeRecognizerState.Listening,
            isProcessingPractice = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItemWithCompletion = ::playItemWithCompletion,
            onStopPlayback = ::stopPlayback,
            onToggleLearned = ::toggleLearned,
            onToggleFavorite = ::toggleFavorite,
            onRecordItemProgress = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
        LearningPackKind.VocabFlash -> VocabFlashStudyDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isListeningForPractice = practiceState == PracticeRecognizerState.Listening,
            isProcessingPractice = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = ::playItem,
            onToggleLearned = ::toggleLearned,
            onToggleFavorite = ::toggleFavorite,
            onRecordItemProgress = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
        LearningPackKind.Poetry -> PoetryPackDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isListeningForPractice = practiceState == PracticeRecognizerState.Listening,
            isProcessingPractice = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = ::playItem,
            onPlayAudio = onPlayAudio,
            onToggleLearned = ::toggleLearned,
            onToggleFavorite = ::toggleFavorite,
            onRecordItemProgress = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
        else -> CardsPackDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isListeningForPractice = practiceState == PracticeRecognizerState.Listening,
            isProcessingPractice = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = ::playItem,
            onToggleLearned = ::toggleLearned,
            onToggleFavorite = ::toggleFavorite,
            onRecordItemProgress = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
    }

    // The result sheet is shown only while a score exists; retry clears it and restarts practice
    // on the same item, and dismiss just clears it.
    practiceScore?.let { score ->
        PronunciationResultSheet(
            score = score,
            onRetry = {
                practiceScore = null
                activePracticeItem?.let { item -> startPractice(item) }
            },
            onDismiss = { practiceScore = null },
        )
    }
}
