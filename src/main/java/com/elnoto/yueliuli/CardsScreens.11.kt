package com.elnoto.yueliuli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.LocalLearningSettings

@Composable
private fun LazyItemScope.cardsPackDetailItem(
    pack: LearningPack,
    firstUnlearnedIndex: Int,
    learningSettings: LocalLearningSettings,
    onItemViewed: (LearningItem) -> Unit,
    focusedIndex: MutableState<Int>
) {
    // firstUnlearnedIndex must lie in 0 until pack.items.size; an empty pack or an index past the
    // end throws here, so callers pick a valid index before composing this item.
    val item = pack.items[firstUnlearnedIndex]
    // The click re-reads pack.items at the same index rather than reusing item, so it reports
    // whatever sits at that index when tapped; the viewed callback runs before focusedIndex moves
    // to that index.
    FocusPreviewCard(
        item = item,
        learningSettings = learningSettings,
        onClick = {
            onItemViewed(pack.items[firstUnlearnedIndex])
            focusedIndex.value = firstUnlearnedIndex
        }
    )
}

@Composable
private fun FocusPreviewCard(
    item: LearningItem,
    learningSettings: LocalLearningSettings,
    onClick: () -> Unit
) {
    // Pronunciation passes through the learning settings first, so it may come back blank; the
    // line for it is shown only when it is not blank.
    val pronunciation = displayedPronunciation(item.pronunciation, learningSettings)
    // The gradient and border follow the system dark setting rather than an app-level theme flag,
    // so this card changes with the device setting alone.
    val dark = isSystemInDarkTheme()
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        radius = 24,
        background = Brush.linearGradient(
            if (dark) listOf(Color(0xFF2F2A24), Color(0xFF352E24))
            else listOf(Color(0xFFFFF7ED), Color(0xFFFFE8CC))
        ),
        border = if (dark) YueTheme.border else Color(0x33FF8C35)
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("继续专注学习", color = Color(0xFFC77D4B), fontSize = 13.sp, fontWeight = FontWeight.Black)
            Text(item.primaryText, color = YueTheme.text, fontSize = 40.sp, fontWeight = FontWeight.Black)
            if (pronunciation.isNotBlank()) {
                Text(pronunciation, color = YueTheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 15.sp)
            Text("进入卡片 ›", color = YueTheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Pure display card: learned and favorite state arrive as flags and every action is a callback, so
 * toggling only changes the labels once the caller passes new flags.
 */
@Composable
internal fun LearningItemListCard(
    item: LearningItem,
    isLearned: Boolean,
    isFavorite: Boolean,
    pronunciationText: String,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onToggleLearned: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPractice: () -> Unit
) {
    // The whole card opens the item, and the buttons in the row below carry their own click
    // actions.
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen() },
        radius = 18
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(item.primaryText, color = YueTheme.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // Pronunciation text is prepared by the caller; a blank value drops the line instead
            // of leaving an empty gap.
            if (pronunciationText.isNotBlank()) {
                Text(pronunciationText, color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 12.sp)
            Text(item.cardTitle, color = YueTheme.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(item.backText, color = YueTheme.background, fontSize = 12.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                SmallButton(onClick = onPlay) { Text("发音", fontSize = 11.sp) }
                SmallButton(onClick = onToggleLearned) { Text(if (isLearned) "已学" else "未学", fontSize = 11.sp) }
                SmallButton(onClick = onToggleFavorite) { Text(if (isFavorite) "收藏" else "未藏", fontSize = 11.sp) }
                SmallButton(onClick = onPractice) { Text("练习", fontSize = 11.sp) }
            }
        }
    }
}
