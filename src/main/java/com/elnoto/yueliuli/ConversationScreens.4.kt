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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.LocalLearningSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val AutoPlayStartDelayMilliseconds = 500L

@Composable
internal fun ConversationFocusDetail(
    pack: LearningPack,
    focusItems: List<LearningItem>,
    sectionTitle: String?,
    initialIndex: Int,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String?,
    practiceMessage: String?,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    reminderMessage: String?,
    onBack: () -> Unit,
    onExitPack: () -> Unit,
    onPlayItem: (LearningItem, () -> Unit) -> Unit,
    onStopPlayback: () -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    val copy = localAppCopy.current
    val scope = rememberCoroutineScope()
    // Keyed on pack, item list and initialIndex so a new list resets the position; on an empty
    // list the upper bound is clamped to 0, giving index 0 and a null item rather than an
    // exception from coerceIn(0, -1).
    var currentIndex by remember(pack.id, focusItems, initialIndex) {
        mutableStateOf(initialIndex.coerceIn(0, (focusItems.size - 1).coerceAtLeast(0)))
    }
    val item = focusItems.getOrNull(currentIndex)
    val moduleTitle = if (pack.kind == LearningPackKind.Dialogues) "情景对话" else "场景短语"

    val isDialoguePack = pack.kind == LearningPackKind.Dialogues

    // ── 仅对话类使用 ──
    var showTranslation by remember(pack.id, sectionTitle) { mutableStateOf(true) }
    // Dialogue packs start in auto-play and phrase packs never do; the flag resets when the pack
    // or section changes.
    var isAutoPlaying by remember(pack.id, sectionTitle) { mutableStateOf(isDialoguePack) }
    var autoPlayJob by remember(pack.id, sectionTitle) { mutableStateOf<Job?>(null) }

    // Plays the current line; with autoAdvance the following lines keep playing while auto-play is on.
    fun playCurrent(autoAdvance: Boolean) {
        val current = focusItems.getOrNull(currentIndex) ?: return
        onPlayItem(current) {
            if (autoAdvance && isAutoPlaying) {
                // The completion callback can fire after the user has stopped auto-play, so
                // isAutoPlaying is re-read here rather than captured; the launched job is kept so
                // navigation, the stop button and disposal can cancel a pending advance.
                autoPlayJob = scope.launch {
                    // At the last line auto-play switches itself off, so the button flips back to
                    // "▷▷" instead of staying active with nothing left to play.
                    if (currentIndex < focusItems.lastIndex) {
                        currentIndex += 1
                        playCurrent(true)
                    } else {
                        isAutoPlaying = false
                    }
                }
            }
        }
    }

    // Reports each item once per index change, including the first one shown, so viewing history
    // follows arrow presses and auto-advance alike.
    LaunchedEffect(pack.id, currentIndex, focusItems) {
        focusItems.getOrNull(currentIndex)?.let(onItemViewed)
    }
    // The short delay before the first line lets the screen settle before audio starts; it only
    // runs when the list is non-empty and auto-play is still on after the wait's setup.
    LaunchedEffect(pack.id, sectionTitle, isDialoguePack) {
        if (isDialoguePack && focusItems.isNotEmpty() && isAutoPlaying) {
            delay(AutoPlayStartDelayMilliseconds)
            playCurrent(true)
        }
    }
    // Leaving the pack or section stops audio and cancels any pending advance, so a finishing clip
    // cannot move the index of a screen that is gone.
    DisposableEffect(pack.id, sectionTitle) {
        onDispose {
            onStopPlayback()
            autoPlayJob?.cancel()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // ── 顶部栏 ──
        if (isDialoguePack) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NavPill(copy.listBack, onBack)
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(sectionTitle.orEmpty(), color = YueTheme.text, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Text(moduleTitle, color = YueTheme.mutedText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                VocabControlPill(
                    label = if (showTranslation) "译文开" else "译文关",
                    isSelected = true,
                    onClick = { showTranslation = !showTranslation },
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NavPill(copy.listBack, onBack)
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(moduleTitle, color = YueTheme.mutedText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${currentIndex + 1} / ${focusItems.size}",
                        color = YueTheme.text, fontSize = 15.sp, fontWeight = FontWeight.Black,
                    )
                    // The section line is omitted when blank so the counter stays centred without
                    // an empty row.
                    if (!sectionTitle.isNullOrBlank()) {
                        Text(
                            sectionTitle,
                            color = YueTheme.mutedText,
                            fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }
                NavPill(copy.exit, onExitPack, color = YueTheme.mutedText)
            }
        }

        // ── 进度条 ──
        LinearProgressIndicator(
            progress = {
                if (focusItems.isEmpty()) 0f else (currentIndex + 1).toFloat() / focusItems.size
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(7.dp)
                .clip(RoundedCornerShape(999.dp)),
            color = YueTheme.primary,
            trackColor = Color(0x1F000000),
        )

        // ── 卡片 ──
        item?.let {
            // Learned and favorite sets hold keys of the form "packId:itemId", so the same item id
            // in two packs is tracked separately.
            val key = pack.id + ":" + it.id
            val isLearned = learnedItems.contains(key)
            val isFavorite = favoriteItems.contains(key)

            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                cornerRadius = 30,
                backgroundBrush = Brush.linearGradient(
                    colors = if (isDark) listOf(Color(0xFF2A2A2D), Color(0xFF31343A))
                    else listOf(Color.White, Color(0xFFF9FBFD)),
                ),
            ) {
                conversationCardContent(
                    isDialoguePack = isDialoguePack,
                    focusItems = focusItems,
                    currentIndex = currentIndex,
                    learningSettings = learningSettings,
                    showTranslation = showTranslation,
                    item = it,
                    isPracticeListening = isPracticeListening,
                    isPracticeScoring = isPracticeScoring,
                    onStartPractice = onStartPractice,
                    onPlayItem = onPlayItem,
                )
            }
            DetailStatusMessages(
                playbackMessage = playbackMessage,
                practiceMessage = practiceMessage,
                reminderMessage = reminderMessage,
            )

            if (isDialoguePack) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DirectionArrowPill(
                        direction = ArrowDirection.Previous,
                        enabled = currentIndex > 0,
                        onClick = {
                            if (currentIndex > 0) {
                                // Playback is stopped and the pending advance cancelled before the
                                // index moves, otherwise the old clip's completion could advance
                                // once more on top of this manual step.
                                onStopPlayback()
                                autoPlayJob?.cancel()
                                currentIndex -= 1
                                if (isAutoPlaying) {
                                    // While auto-play is on, stepping back restarts the chain from
                                    // the new line; when it is off the user must press play.
                                    playCurrent(true)
                                }
                            }
                        },
                    )
                    SymbolActionPill(
                        symbol = "▶",
                        enabled = true,
                        modifier = Modifier.weight(1f),
                        onClick = { playCurrent(false) },
                    )
                    DirectionArrowPill(
                        direction = ArrowDirection.Next,
                        enabled = currentIndex < focusItems.lastIndex,
                        onClick = {
                            if (currentIndex < focusItems.lastIndex) {
                                // Same ordering as the previous arrow: stop and cancel first so
                                // only one advance happens per press.
                                onStopPlayback()
                                autoPlayJob?.cancel()
                                currentIndex += 1
                                if (isAutoPlaying) {
                                    playCurrent(true)
                                }
                            }
                        },
                    )
                }

                SymbolActionPill(
                    symbol = if (isAutoPlaying) "■" else "▷▷",
                    enabled = true,
                    active = isAutoPlaying,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (isAutoPlaying) {
                            // The flag is cleared before stopping playback so a completion
                            // callback triggered by the stop sees auto-play off and does not
                            // launch another step.
                            isAutoPlaying = false
                            autoPlayJob?.cancel()
                            autoPlayJob = null
                            onStopPlayback()
                        } else {
                            isAutoPlaying = true
                            // Resuming starts from the current line, not the beginning of the
                            // list.
                            playCurrent(true)
                        }
                    },
                )
            }
        }

        // ── 左右切换 ──
        if (!isDialoguePack) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                DirectionArrowPill(
                    direction = ArrowDirection.Previous,
                    enabled = currentIndex > 0,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (currentIndex > 0) {
                            // Phrase packs have no auto-play chain, so moving only changes the
                            // index and leaves any audio to the caller.
                            currentIndex -= 1
                        }
                    },
                )
                DirectionArrowPill(
                    direction = ArrowDirection.Next,
                    enabled = currentIndex < focusItems.lastIndex,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (currentIndex < focusItems.lastIndex) {
                            currentIndex += 1
                        }
                    },
                )
            }
        }

    }
}
