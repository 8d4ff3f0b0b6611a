package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.LocalLearningSettings

@Composable
private fun seriesCardContent(
    pack: LearningPack,
    item: LearningItem,
    learningSettings: LocalLearningSettings,
    onPlayItem: (LearningItem) -> Unit,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    onStartPractice: (LearningItem) -> Unit,
): Unit {
    // Styles are resolved once here, outside the option lambdas, and shared by every card so all
    // tabs use the same selection look.
    val functionTabStyle = functionSelectionStyle()
    val voiceStyle = voiceSelectionStyle()
    val teacherStyle = teacherItemSelectionStyle()
    SpeakerCardContent(
        viewModel = remember(pack, item, learningSettings, onPlayItem, onStartPractice) {
            // The isPractice flags are passed in but are not remember keys, so a change to them
            // alone does not rebuild the view model; it keeps the values captured when pack, item,
            // settings or the callbacks last changed. A new item creates a fresh view model, which
            // resets mode, loop counts, rounds and piece index.
            SpeakerViewModel(pack, item, learningSettings, onPlayItem, isPracticeListening, isPracticeScoring, onStartPractice)
        },
        contentValue = SelectionOption(
            label = "",
            value = { viewModel ->
                ItemContentBlock(pack, item, learningSettings,
                    viewModel.currentMode.value,
                    { viewModel.currentMode.value = it }, onPlayItem,
                    { viewModel.spellCurrentPlayCount++ },
                    { viewModel.repeatSection = it },
                    functionTabStyle)
            },
        ),
        repeatWholeValue = SelectionOption(
            label = "",
            value = { viewModel ->
                TeacherRepeatCard(pack,
                    { viewModel.spellCurrentAppliedRate.floatValue = it },
                    { viewModel.repeatCurrentRemaining = it },
                    {
                        TeacherRepeatControls(
                            pack.ttsLang,
                            viewModel.spellCurrentRate.floatValue,
                            { viewModel.spellCurrentRate.floatValue = it },
                            viewModel.spellCurrentAppliedRate.floatValue,
                            viewModel.repeatCurrentRemaining,
                            viewModel.currentShowHeatMap,
                            { viewModel.currentShowHeatMap = it },
                            teacherStyle)
                    }, onPlayItem, item, viewModel.spellCurrentPlayCount,
                    voiceStyle, teacherStyle) {
                    // The loop card shares itemLoopCount with the piece card below, so a loop
                    // setting chosen in one view carries over to the other for the same item.
                    SpeakerLoopCard(viewModel.itemLoopCount,
                        { viewModel.itemLoopCount = it }, onPlayItem, item, viewModel.itemLoopCurrent)
                }
            },
        ),
        speakerPieceValue = SelectionOption(
            label = "",
            value = { viewModel ->
                SpeakerPieceCard(
                    viewModel.currentMode.value,
                    { viewModel.currentMode.value = it },
                    pack,
                    viewModel.pieceIdx,
                    { viewModel.pieceIdx = it },
                    viewModel.itemLoopCount,
                    { viewModel.itemLoopCount = it },
                    viewModel.itemLoopCurrent,
                    onPlayItem,
                    item,
                    voiceStyle,
                    teacherStyle,
                )
            },
        ),
        choiceValue = SelectionOption(
            label = "",
            value = { viewModel ->
                ChoiceCard(pack,
                    { viewModel.choiceRound++ }, voiceStyle, teacherStyle, onPlayItem)
            },
        ),
        dictationValue = SelectionOption(
            label = "",
            value = { viewModel ->
                DictationCard(pack, { viewModel.dictationRound++ },
                    { viewModel.dictationRevealed = !viewModel.dictationRevealed }, voiceStyle, teacherStyle, onPlayItem)
            },
        ),
        gamesValue = SelectionOption(
            label = "",
            value = { viewModel ->
                GamesCard(itemName = pack.content[0], opt2Name = pack.content[1],
                    itemNameTTS = pack.contentTTS[0], opt2NameTTS = pack.contentTTS[1])
            },
        ),
        practiceValue = SelectionOption(
            label = "",
            value = { viewModel ->
                PracticeCard(pack, item, isPracticeListening,
                    isPracticeScoring, onStartPractice)
            },
        ),
    )
}

@Composable
private fun CardsSeriesFocusDetail(
    series: CardsSeriesUi,
    seriesItems: List<Pair<LearningPack, LearningItem>>,
    initialIndex: Int,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String,
    practiceMessage: String,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    onBack: () -> Unit,
    onExitSeries: () -> Unit,
    onPlayItem: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
    onToggleLearned: (LearningPack, LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningPack, LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningPack, LearningItem) -> Unit,
): Unit {
    val copy = LocalAppCopy.current
    // The index is clamped so a stale or out-of-range initialIndex still lands on a real item; on
    // an empty list the upper bound is coerced to 0, giving index 0, and getOrNull below then
    // yields null. State is keyed on initialIndex and series.id, so opening another series or
    // entry point resets the position instead of carrying over the old index.
    var currentIndex by remember(initialIndex, series.id) { mutableStateOf(initialIndex.coerceIn(0, (seriesItems.size - 1).coerceAtLeast(0))) }
    val current = seriesItems.getOrNull(currentIndex)
    val isDark = isSystemInDarkTheme()
    // The series gradient is adapted for dark theme here, and the card container below switches
    // between fixed dark and light gradients on the same flag, so both layers change together.
    val seriesGradient = adaptPaletteForDark(series.gradient, isDark)
    // Keyed on series id and index, so onItemViewed fires once per item shown, including the first
    // one, and again when the same index is revisited in a different series. Nothing is reported
    // while the list is empty.
    LaunchedEffect(series.id, currentIndex) {
        current?.let { (pack, item) ->
            onItemViewed(pack, item)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(seriesGradient))
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NavPill(copy.seriesBack, onBack)
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(series.title, color = YueTheme.text, fontSize = 14.sp, fontWeight = FontWeight.Black, maxLines = 1)
                // Shown one-based to match the bar; with an empty list this reads "1 / 0", since
                // the index stays at 0.
                Text(
                    "${currentIndex + 1} / ${seriesItems.size}",
                    color = YueTheme.mutedText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            NavPill(copy.exit, onExitSeries, color = YueTheme.mutedText)
        }
        // The indicator shows position rather than completion: for item 3 of 8 it reads 3 / 8 =
        // 0.375, and the last item fills it. The empty branch avoids dividing by zero.
        LinearProgressIndicator(
            progress = {
                if (seriesItems.isEmpty()) {
                    0f
                } else {
                    (currentIndex + 1).toFloat() / seriesItems.size.toFloat()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(7.dp)
                .clip(RoundedCornerShape(999.dp)),
            color = YueTheme.primary,
            trackColor = Color(0x26000000),
        )
        // The card and status messages are drawn only when an item exists; the arrow row below is
        // still shown, with both arrows disabled on an empty list because lastIndex is -1.
        current?.let { (pack, item) ->
            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                radius = 32,
                containerBrush = if (isDark) {
                    Brush.linearGradient(listOf(Color(0xFF2A2A2E), Color(0xFF333035)))
                } else {
                    Brush.linearGradient(listOf(Color.White.copy(alpha = 0.96f), Color(0xFFFFF6E8)))
                },
                content = {
                    seriesCardContent(
                        pack = pack,
                        item = item,
                        learningSettings = learningSettings,
                        onPlayItem = onPlayItem,
                        isPracticeListening = isPracticeListening,
                        isPracticeScoring = isPracticeScoring,
                        onStartPractice = onStartPractice,
                    )
                },
            )
            DetailStatusMessages(
                playbackMessage = playbackMessage,
                practiceMessage = practiceMessage,
                reminderMessage = null,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DirectionArrowPill(
                direction = ArrowDirection.Previous,
                enabled = currentIndex > 0,
                modifier = Modifier.weight(1f),
                onClick = {
                    if (currentIndex > 0) {
                        currentIndex -= 1
                    }
                },
            )
            DirectionArrowPill(
                direction = ArrowDirection.Next,
                enabled = currentIndex < seriesItems.lastIndex,
                modifier = Modifier.weight(1f),
                onClick = {
                    if (currentIndex < seriesItems.lastIndex) {
                        currentIndex += 1
                    }
                },
            )
        }
    }
}
