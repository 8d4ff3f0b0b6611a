package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.LocalLearningSettings

// Focused detail screen of one learning pack: its header, status messages, the current item
// card and the previous and next controls.
@Composable
private fun CardsFocusDetail(
    pack: LearningPack,
    initialIndex: Int,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String,
    practiceMessage: String,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    reminderMessage: String,
    onBack: () -> Unit,
    onExitPack: () -> Unit,
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
) {
    // Keyed on pack.id and initialIndex, so opening another pack or a new start position resets
    // the index, while recompositions keep the user's position.
    val currentIndexState = remember(pack.id, initialIndex) {
        // Clamps the starting index into the item range; for an empty pack the upper bound is
        // raised to 0, so coerceIn never gets an inverted range and the index stays 0.
        mutableStateOf(initialIndex.coerceIn(0, (pack.items.size - 1).coerceAtLeast(0)))
    }
    val currentIndex by currentIndexState
    // Null only when the pack has no items, in which case no card is drawn but the header and
    // arrows remain.
    val item = pack.items.getOrNull(currentIndex)
    val dark = isSystemInDarkTheme()
    // Fires onItemViewed once per pack and index change rather than on every recomposition;
    // getOrNull skips the call for an empty pack.
    LaunchedEffect(pack.id, currentIndex) {
        pack.items.getOrNull(currentIndex)?.let { detailItem ->
            onItemViewed(detailItem)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The header counts from 1, so index 0 of 12 items shows as 1 of 12; an empty pack shows 1
        // of 0.
        FocusHeaderBar(
            title = pack.title,
            current = currentIndex + 1,
            total = pack.items.size,
            onBack = onBack,
            onExitPack = onExitPack,
        )
        DetailStatusMessages(
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            reminderMessage = reminderMessage,
        )
        // This spacer and the card's weight of 1 split the leftover height 0.3 to 1, pushing the
        // card below the messages.
        Spacer(Modifier.weight(0.3f))
        if (item != null) {
            val detailPronunciation = displayedPronunciation(item.pronunciation, learningSettings)
            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                radius = 28,
                Brush.linearGradient(
                    listOf(
                        if (dark) Color(0xFF2A2A2D) else Color.White.copy(alpha = 0.98f),
                        if (dark) Color(0xFF332F2A) else Color(0xFFFFF8EF),
                    ),
                ),
                if (dark) YueTheme.border else Color(0x22FF8C35),
            ) {
                cardsFocusDetailCard(
                    item,
                    detailPronunciation,
                    dark,
                    onPlayItem,
                    isPracticeListening,
                    isPracticeScoring,
                    onStartPractice,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DirectionArrowPill(
                direction = ArrowDirection.Previous,
                enabled = currentIndex > 0,
                onClick = { cardsFocusDetailMove(pack, learningSettings, onPlayItem, currentIndexState, -1) },
            )
            DirectionArrowPill(
                direction = ArrowDirection.Next,
                enabled = currentIndex < pack.items.lastIndex,
                onClick = { cardsFocusDetailMove(pack, learningSettings, onPlayItem, currentIndexState, 1) },
            )
        }
    }
}
