package com.elnoto.yueliuli

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.LocalLearningSettings

@Composable
internal fun ConversationPackDetail(
    pack: LearningPack,
    onBack: () -> Unit,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String?,
    practiceMessage: String?,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    reminderMessage: String?,
    onPlayItem: (LearningItem, onComplete: () -> Unit) -> Unit,
    onStopPlayback: () -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit
) {
    // Focus state is keyed on pack.id, so opening a different pack starts back at the list instead
    // of reusing the previous pack's focused section.
    val focusState = remember(pack.id) { mutableStateOf<ConversationFocusState?>(null) }
    val currentFocus = focusState.value
    // While a section is focused, the focused view replaces the pack list.
    if (currentFocus != null) {
        // Registered only while a section is focused, so system back first closes the focused view
        // and returns to the list. When nothing is focused, back is left to whatever handler sits
        // outside this screen.
        BackHandler(onBack = { focusState.value = null })
        ConversationFocusDetail(
            pack = pack,
            items = currentFocus.items,
            sectionTitle = currentFocus.sectionTitle,
            initialIndex = currentFocus.initialIndex,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isPracticeListening = isPracticeListening,
            isPracticeScoring = isPracticeScoring,
            reminderMessage = reminderMessage,
            onDismiss = { focusState.value = null },
            onBack = onBack,
            onPlayItem = onPlayItem,
            onStopPlayback = onStopPlayback,
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onItemViewed = onItemViewed,
            onStartPractice = onStartPractice
        )
        // Returning here skips building the list entirely, so the list's scroll position is not
        // kept while the focused view is shown.
        return
    }

    // Learned keys are stored as "packId:itemId", so an item id learned in one pack does not count
    // as learned in another. For example, pack "p1" with item "a" is counted only if "p1:a" is in
    // the set.
    val learnedCount = pack.items.count { item -> "${pack.id}:${item.id}" in learnedItems }
    // Only Dialogues packs get the dialogue title; every other kind falls back to the phrase
    // title.
    val moduleTitle = if (pack.kind == LearningPackKind.Dialogues) "情景对话" else "场景短语"

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Header and guide card share one lazy item, so they scroll as a single block and get no
        // spacing between them from spacedBy.
        item {
            PracticePageHeader(
                moduleTitle = moduleTitle,
                title = pack.title,
                summary = pack.summary,
                completedCount = learnedCount,
                totalCount = pack.items.size,
                onBackClick = onBack
            )
            // The guide card receives both the reminder and practice messages, so status text
            // stays visible on the list as well as in the focused view.
            ConversationModuleGuideCard(pack, reminderMessage, practiceMessage)
        }

        // Items are grouped by category in first-seen order, so sections keep the pack's item
        // order. A null or blank category becomes one section titled with the pack title, and the
        // same fallback title is passed to the focused view so both screens agree.
        pack.items.groupBy { it.category.orEmpty() }.forEach { (category, groupItems) ->
            item {
                PracticeSectionCard(
                    title = category.ifBlank { pack.title },
                    subtitle = if (pack.kind == LearningPackKind.Dialogues) "闭口拆解后，开口照着说出来" else "缩小范围后，专注当前这几个表达",
                    actionText = "聚焦练习",
                    // Clicking any line enters the focused view on this
                    // section and jumps to that exact line.
                    onActionClick = { initial ->
                        onItemViewed(groupItems.getOrElse(initial) { groupItems.first() })
                        focusState.value = ConversationFocusState(category.ifBlank { pack.title }, groupItems, initial)
                    }
                ) { selectLine ->
                    groupItems.forEachIndexed { index, item ->
                        Surface(
                            onClick = selectLine(index),
                            modifier = Modifier.fillMaxWidth(),
                            color = YueTheme.studySurfaceLowest(),
                            shape = RoundedCornerShape(20.dp),
                            border = BorderStroke(0.5.dp, YueTheme.studyOutlineVariant())
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    shape = RoundedCornerShape(18.dp),
                                    color = YueTheme.studyPrimary().copy(alpha = 0.1f)
                                ) {
                                    // The badge number is 1-based for display, while the index
                                    // passed to selectLine stays 0-based, matching groupItems.
                                    Text(
                                        "${index + 1}",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = YueTheme.studyPrimary()
                                    )
                                }
                                Spacer(modifier = Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        item.phrase,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyLarge,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        item.explanation,
                                        maxLines = 3,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = YueTheme.studyTextSubtle()
                                    )
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                Icon(
                                    HugeIcons.Stars01,
                                    contentDescription = "开始跟读",
                                    modifier = Modifier.size(24.dp),
                                    tint = YueTheme.studyPrimary()
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
