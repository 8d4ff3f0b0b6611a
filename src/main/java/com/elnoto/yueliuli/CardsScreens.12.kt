package com.elnoto.yueliuli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningItem

/**
 * Card body for one learning item: header row, optional note, then two rows of action pills.
 * Favorite and learned state come from the caller and are only displayed here; the toggle
 * callbacks must update that state for the card to change.
 */
@Composable
internal fun learningItemListCardContent(
    item: LearningItem,
    pronunciationText: String,
    isFavorite: Boolean,
    isLearned: Boolean,
    onPlay: () -> Unit,
    onToggleLearned: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPractice: () -> Unit
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Items without an emoji get a fixed placeholder glyph, so the header row keeps the
            // same layout.
            Text(text = item.emoji ?: "✦", fontSize = 22.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = item.primaryText,
                    color = YueTheme.text,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black
                )
                // A blank pronunciation string drops the line entirely instead of leaving an empty
                // gap under the primary text.
                if (pronunciationText.isNotBlank()) {
                    Text(
                        text = pronunciationText,
                        color = YueTheme.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(text = item.secondaryText, color = YueTheme.mutedText, fontSize = 14.sp)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                Text(
                    text = if (isFavorite) "★" else "☆",
                    color = if (isFavorite) Color(0xFFFF8C35) else YueTheme.mutedText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = if (isLearned) "已学" else "未学",
                    color = if (isLearned) YueTheme.primary else YueTheme.mutedText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Null and blank notes are both skipped, so whitespace-only notes take no space.
        item.note?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, color = YueTheme.mutedText, fontSize = 12.sp)
        }
        // Each pill gets weight 1f, so the three split the row width equally whatever their label
        // lengths.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            VocabActionPill(
                label = "播放",
                selected = false,
                enabled = true,
                onClick = onPlay,
                modifier = Modifier.weight(1f)
            )
            // The label describes the action the tap performs, while selected reflects the current
            // state.
            VocabActionPill(
                label = if (isLearned) "取消已学" else "标记已学",
                selected = isLearned,
                enabled = true,
                onClick = onToggleLearned,
                modifier = Modifier.weight(1f)
            )
            VocabActionPill(
                label = if (isFavorite) "已收藏" else "收藏",
                selected = isFavorite,
                enabled = true,
                onClick = onToggleFavorite,
                modifier = Modifier.weight(1f)
            )
        }
        // The single practice pill sits in its own row and, with weight 1f, fills the full width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            VocabActionPill(
                label = "跟读",
                selected = false,
                enabled = true,
                onClick = onPractice,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
