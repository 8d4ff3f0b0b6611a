package com.elnoto.yueliuli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

// Content of the cards pack detail list: the header, the progress card, the status messages,
// and the item rows.
private fun LazyListScope.cardsPackDetailContent(
    pack: LearningPack,
    copy: AppCopy,
    onBack: () -> Unit,
    isDark: Boolean,
    learnedCount: Int,
    firstUnlearnedIndex: Int,
    learningSettings: LocalLearningSettings,
    onItemViewed: (LearningItem) -> Unit,
    focusedIndex: MutableState<Int>,
    playbackMessage: String,
    practiceMessage: String,
    reminderMessage: String,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onStartPractice: (LearningItem) -> Unit
) {
    item {
        NavPill(copy.back, onBack)
        Text(pack.title, color = YueTheme.text, fontSize = 32.sp, fontWeight = FontWeight.Black)
        // Falls back from subtitle to description, then to a fixed label, so the header never
        // shows an empty subtitle for null fields.
        Text(pack.subtitle ?: pack.description ?: "粤语卡片练习", color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp))
    }
    item {
        // The card gradient switches with isDark; both stops are chosen per theme.
        AppCard(Modifier.fillMaxWidth(), 22, Brush.linearGradient(if (isDark) listOf(Color(0xFF2A2A2D), Color(0xFF2E2A28)) else listOf(Color.White.copy(alpha = 0.95f), Color(0xFFFFF3E7)))) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("今日进度", color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.weight(1f))
                    // Counts learned items against the full pack size, matching the ratio the
                    // progress bar shows.
                    Text("$learnedCount/${pack.items.size}", color = YueTheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Black)
                }
                // Guarded so an empty pack shows 0 progress instead of dividing by zero; e.g. 3
                // learned of 12 items gives 0.25. Keyed on pack and learnedCount so the lambda is
                // rebuilt when either changes.
                val progress = remember(pack, learnedCount) { { if (pack.items.isEmpty()) 0f else learnedCount.toFloat() / pack.items.size.toFloat() } }
                LinearProgressIndicator(progress = progress, modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(999.dp)), color = YueTheme.primary, trackColor = Color(0x1F000000))
                Text("像 iOS 专注卡片一样逐张学习，也可以在列表中快速播放、跟读和标记已学。", color = YueTheme.mutedText, fontSize = 13.sp)
            }
        }
    }
    // The focused card row is only added when the pack has items, so firstUnlearnedIndex is never
    // applied to an empty list.
    if (pack.items.isNotEmpty()) {
        item {
            cardsPackDetailItemRow(pack, firstUnlearnedIndex, learningSettings, onItemViewed, focusedIndex, this)
        }
    }
    item {
        DetailStatusMessages(playbackMessage, practiceMessage, reminderMessage)
        SectionTitle("全部内容", "${pack.items.size} 条")
    }
    // Rows are keyed by item id, so ids within a pack must be unique or the lazy list rejects the
    // duplicate key.
    items(
        items = pack.items,
        key = { it.id }
    ) { item ->
        cardsPackDetailItemContent(
            pack = pack,
            item = item,
            learningSettings = learningSettings,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            index = pack.items.indexOf(item),
            focusedIndex = focusedIndex,
            onItemViewed = onItemViewed,
            onPlayItem = onPlayItem,
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onStartPractice = onStartPractice
        )
    }
}
