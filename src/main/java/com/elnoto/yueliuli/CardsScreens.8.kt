package com.elnoto.yueliuli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.ui.components.UnifiedVoicePracticeControl

/**
 * Single-card view of one series item, centred, with pack title, main text, optional pronunciation
 * and note, then play and voice-practice controls.
 */
@Composable
private fun CardsSeriesFocusDetail(
    pack: LearningPack,
    item: LearningItem,
    learningSettings: LocalLearningSettings,
    onPlayItem: (LearningItem) -> Unit,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    onStartPractice: (LearningItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(26.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = pack.title,
            color = YueTheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = item.primaryText,
            color = YueTheme.text,
            fontSize = 42.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        // Pronunciation goes through the learning settings first, so the same item can show
        // different or no pronunciation text depending on those settings.
        val pronunciationText = displayedPronunciation(item.pronunciation, learningSettings)
        // The pronunciation row and its spacer are both skipped when the displayed text is blank,
        // so no empty gap is left between the main text and the meaning.
        if (pronunciationText.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = pronunciationText,
                color = YueTheme.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = item.secondaryText,
            color = YueTheme.mutedText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // A null note and a blank note are treated alike: neither one adds a note row or its
        // spacer.
        val noteText = item.note?.takeIf { it.isNotBlank() }
        if (noteText != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = noteText,
                color = YueTheme.mutedText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(24.dp))
        // The play pill is always enabled and plays only this item, independent of the practice
        // listening or scoring state.
        SymbolActionPill(
            symbol = "▶",
            enabled = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                onPlayItem(item)
            },
        )
        Spacer(Modifier.height(10.dp))
        // Practice state is passed in, not held here, so the caller decides when listening and
        // scoring are shown.
        UnifiedVoicePracticeControl(
            isListening = isPracticeListening,
            isScoring = isPracticeScoring,
            onClick = {
                onStartPractice(item)
            },
        )
    }
}

private fun cardsSeriesFocusDetailIndex(currentIndex: MutableState<Int>): Int {
    return currentIndex.value
}

private fun setCardsSeriesFocusDetailIndex(currentIndex: MutableState<Int>, value: Int) {
    currentIndex.value = value
}

// Moves to the next series item, stopping at the last one.
private fun cardsSeriesFocusDetailAdvance(
    seriesItems: List<LearningItem>,
    currentIndex: MutableState<Int>,
) {
    // Only advances while the index is below lastIndex, so the index never passes the final item;
    // with an empty list lastIndex is -1 and nothing changes.
    if (cardsSeriesFocusDetailIndex(currentIndex) < seriesItems.lastIndex) {
        setCardsSeriesFocusDetailIndex(currentIndex, cardsSeriesFocusDetailIndex(currentIndex) + 1)
    }
}

@Composable
private fun CardsSeriesItemRow(
    index: Int,
    pack: LearningPack,
    item: LearningItem,
    learned: Boolean,
    pronunciationText: String,
    onClick: () -> Unit,
) {
    // The gradient follows the system dark setting read here, not an app-level theme choice.
    val isDark = isSystemInDarkTheme()
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        radius = 18,
        brush = Brush.linearGradient(
            if (isDark) {
                // Dark rows use two close dark tones; light rows blend near-opaque white into a
                // warm off-white.
                listOf(Color(0xFF2A2A2D), Color(0xFF343231))
            } else {
                listOf(Color.White.copy(alpha = 0.96f), Color(0xFFFFF8EF))
            },
        ),
    ) {
        cardsSeriesItemRowContent(learned, index, item, pronunciationText, pack)
    }
}
