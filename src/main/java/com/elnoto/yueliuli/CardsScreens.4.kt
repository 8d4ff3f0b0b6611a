package com.elnoto.yueliuli

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.practice.AndroidSpeechPracticeRecognizer
import com.elnoto.yueliuli.practice.PracticeRecognizerState
import com.elnoto.yueliuli.practice.PronunciationScore
import com.elnoto.yueliuli.practice.PronunciationScorer
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.ui.components.PronunciationResultSheet

// The series detail screen: the series item list, the speech practice flow and the
// pronunciation result sheet.
@Composable
internal fun CardsSeriesDetailScreen(
    series: CardsSeriesUi,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String?,
    onBack: () -> Unit,
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningPack, LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningPack, LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningPack, LearningItem) -> Unit,
    onFocusOpened: (Int) -> Unit
) {
    val copy = LocalAppCopy.current
    val context = LocalContext.current
    val darkTheme = isSystemInDarkTheme()
    val seriesGradient = series.gradient.adaptPaletteForDark(darkTheme)
    val seriesItems = remember(series) {
        // Flattens every pack into one list of pack and item pairs; focus indices from onOpenFocus
        // index into this flattened order, not into a single pack.
        series.packs.flatMap { pack -> pack.items.map { item -> pack to item } }
    }
    // These states are keyed on series.id, so opening a different series clears focus, messages,
    // practice state and any pending score.
    val focusedIndex = remember(series.id) { mutableStateOf<Int?>(null) }
    val practiceMessage = remember(series.id) { mutableStateOf<String?>(null) }
    val practiceState = remember(series.id) { mutableStateOf(PracticeRecognizerState.Idle) }
    val activePracticeItem = remember(series.id) { mutableStateOf<LearningItem?>(null) }
    val practiceScore = remember(series.id) { mutableStateOf<PronunciationScore?>(null) }
    // Keyed on context rather than series.id, so one recognizer outlives series changes; its
    // callbacks write into the state holders captured at creation, which are the ones remembered
    // for the first series id.
    val practiceRecognizer = remember(context) {
        AndroidSpeechPracticeRecognizer(
            context = context.applicationContext,
            onResult = { recognizedText ->
                setPracticeState(practiceState, PracticeRecognizerState.Idle)
                val targetItem = getActivePracticeItem(activePracticeItem)
                if (targetItem == null) {
                    // With no active item there is nothing to score against, so the raw recognized
                    // text is shown instead.
                    setPracticeMessage(practiceMessage, "已识别：$recognizedText")
                } else {
                    // The score compares against the item's primaryText; the message is cleared so
                    // the result sheet is the only feedback shown.
                    val score = PronunciationScorer.score(targetItem.primaryText, recognizedText)
                    setPracticeMessage(practiceMessage, null)
                    setPracticeScore(practiceScore, score)
                }
            },
            onError = { message ->
                setPracticeState(practiceState, PracticeRecognizerState.Idle)
                setPracticeMessage(practiceMessage, message)
            },
            onStateChanged = { state ->
                setPracticeState(practiceState, state)
            }
        )
    }
    // The permission result is routed back into the same practice states so a grant can start
    // listening for the item that asked for it.
    val microphonePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            onMicrophonePermission(
                practiceRecognizer,
                activePracticeItem,
                practiceState,
                practiceMessage,
                granted
            )
        }
    )
    // Releases the recognizer when it leaves composition or the context changes and a new one is
    // remembered.
    DisposableEffect(practiceRecognizer) {
        onDispose(disposeRecognizerEffect(practiceRecognizer))
    }
    val currentFocusedIndex = getFocusedIndex(focusedIndex)
    if (currentFocusedIndex != null) {
        // The system back gesture and the close action both clear focus, returning to the list
        // instead of leaving the screen.
        val closeFocus = { setFocusedIndex(focusedIndex, null) }
        BackHandler(onBack = closeFocus)
        CardsSeriesFocusDetail(
            series = series,
            seriesItems = seriesItems,
            focusedIndex = currentFocusedIndex,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = getPracticeMessage(practiceMessage),
            isPracticeListening = getPracticeState(practiceState) == PracticeRecognizerState.Listening,
            isPracticeProcessing = getPracticeState(practiceState) == PracticeRecognizerState.Processing,
            onClose = closeFocus,
            onBack = onBack,
            onPlayItem = onPlayItem,
            onPracticeItem = { item ->
                startPractice(
                    practiceRecognizer,
                    context,
                    microphonePermissionLauncher,
                    activePracticeItem,
                    practiceState,
                    practiceMessage,
                    practiceScore,
                    item
                )
            },
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onItemViewed = onItemViewed
        )
        // The early return means the list, and the pronunciation result sheet below, are never
        // composed while an item is in focus, so a score set during focused practice stays pending
        // and only appears once focus closes.
        return
    }
    // Learned keys have the form "packId:itemId", so an item counts only under the pack it belongs
    // to; the same item id in two packs is tracked separately.
    val learnedCount = series.packs.sumOf { pack ->
        pack.items.count { item ->
            learnedItems.contains("${pack.id}:${item.id}")
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        seriesListContent(
            series = series,
            seriesItems = seriesItems,
            seriesGradient = seriesGradient,
            learnedCount = learnedCount,
            learnedItems = learnedItems,
            learningSettings = learningSettings,
            copy = copy,
            onBack = onBack,
            onOpenFocus = { index ->
                setFocusedIndex(focusedIndex, index)
                onFocusOpened(index)
            },
            onItemViewed = onItemViewed
        )
    }
    // The sheet shows whenever a score is set; dismissing clears it, while retry hands the same
    // states to retryPractice.
    val activeScore = getPracticeScore(practiceScore)
    if (activeScore != null) {
        PronunciationResultSheet(
            score = activeScore,
            onRetry = {
                retryPractice(
                    practiceScore,
                    activePracticeItem,
                    practiceRecognizer,
                    context,
                    microphonePermissionLauncher,
                    practiceState,
                    practiceMessage
                )
            },
            onDismiss = { setPracticeScore(practiceScore, null) }
        )
    }
}
