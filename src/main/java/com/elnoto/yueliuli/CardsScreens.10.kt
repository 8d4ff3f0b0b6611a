package com.elnoto.yueliuli

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.LocalLearningSettings

// Pack detail screen: shows either the focused card or the scrollable list of the pack's items
// together with its learned count.
@Composable
fun CardsPackDetail(
    pack: LearningPack,
    onBack: () -> Unit,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String,
    practiceMessage: String,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    reminderMessage: String,
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
) {
    val copy = LocalAppCopy.current
    // Keyed on pack.id so switching packs drops a focused index that may be out of range for the
    // new pack's items.
    var focusedIndex by remember(pack.id) { mutableStateOf<Int?>(null) }
    // While a card is focused, the list is not composed at all; the early return below keeps the
    // header and list from drawing under the focus view.
    focusedIndex?.let { index ->
        BackHandler { focusedIndex = null }
        CardsFocusDetail(
            pack = pack,
            index = index,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isPracticeListening = isPracticeListening,
            isPracticeScoring = isPracticeScoring,
            reminderMessage = reminderMessage,
            onClearFocus = { focusedIndex = null },
            onBack = onBack,
            onPlayItem = onPlayItem,
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onItemViewed = onItemViewed,
            onStartPractice = onStartPractice,
        )
        return
    }
    // Learned state is stored per pack as "packId:itemId", so the same item id in two packs is
    // tracked separately; for example 3 of 10 keys present gives 3/10 and a 0.3 progress bar.
    val learnedCount = pack.items.count { learnedItems.contains("${pack.id}:${it.id}") }
    // When every item is learned, indexOfFirst returns -1 and this falls back to 0, so Focus
    // restarts from the first card instead of opening nothing.
    val firstUnlearnedIndex = pack.items.indexOfFirst { !learnedItems.contains("${pack.id}:${it.id}") }
        .takeIf { it >= 0 } ?: 0
    val isDark = isSystemInDarkTheme()
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "${copy.learningReview} / ${pack.title}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = if (learningSettings.showFuriganaCard) pack.furiganaTitle else pack.title,
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    pack.subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Guards the empty pack so progress is never 0/0 (NaN); the lambda form reads the
                // value at draw time.
                LinearProgressIndicator(
                    progress = { if (pack.items.isEmpty()) 0f else learnedCount.toFloat() / pack.items.size },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                )
                Text(
                    "${copy.proficiencyLabel} $learnedCount/${pack.items.size}${copy.countUnit}",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled on an empty pack, because lastIndex is -1 there and coerceIn(0, -1)
                    // throws on an empty range.
                    Button(
                        enabled = pack.items.isNotEmpty(),
                        onClick = { focusedIndex = firstUnlearnedIndex.coerceIn(0, pack.items.lastIndex) },
                    ) {
                        Text(copy.focus)
                    }
                    Button(
                        enabled = pack.items.isNotEmpty(),
                        onClick = { focusedIndex = 0 },
                    ) {
                        Text(copy.start)
                    }
                }
            }
        }
        // The header item stays even when empty, so the title and a disabled Focus/Start row still
        // show above this message.
        if (pack.items.isEmpty()) {
            item {
                CardsNeutralMessage(
                    title = copy.noLearningContent,
                    detail = copy.noLearningContentHint,
                    action = copy.openMine,
                    onAction = onBack,
                )
            }
        }
        // Keyed by item.id, so ids must be unique within a pack or LazyColumn throws on duplicate
        // keys; flags use practiceItemKey while the header count uses "packId:itemId" directly, so
        // the two must agree for the count to match the cards.
        itemsIndexed(pack.items, key = { _, item -> item.id }) { index, item ->
            CardsWordCard(
                item = item,
                index = index,
                isEven = true,
                learningSettings = learningSettings,
                usageText = remember(pack.id, index, pack.usageForIndex) { pack.usageForIndex(index) },
                detail = remember(pack.id, index, pack.detailForIndex) { pack.detailForIndex(index) },
                isDark = isDark,
                isFavorite = favoriteItems.contains(practiceItemKey(pack, item, index)),
                isLearned = learnedItems.contains(practiceItemKey(pack, item, index)),
                expanded = false,
                playbackMessage = playbackMessage,
                practiceMessage = practiceMessage,
                reminderMessage = reminderMessage,
                onPlay = { onPlayItem(item) },
                onToggleLearned = { onToggleLearned(item, !learnedItems.contains(practiceItemKey(pack, item, index))) },
                onToggleFavorite = { onToggleFavorite(item, !favoriteItems.contains(practiceItemKey(pack, item, index))) },
                onStartPractice = { onStartPractice(item) },
                onExpandedChange = { expanded -> if (expanded) onItemViewed(item) },
                onOpenFocusCard = { focusedIndex = index },
                showLearnedAction = false,
            )
        }
    }
}
