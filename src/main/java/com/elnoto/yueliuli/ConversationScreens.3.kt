package com.elnoto.yueliuli

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.LocalLearningSettings

// Draws one section of a pack detail list: a title, then either a dialogue preview card
// or one line card per learning item.
private fun LazyListScope.conversationPackDetailSection(
    pack: LearningPack,
    groupedSections: Map<String, List<LearningItem>>,
    moduleTitle: String,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    onPlayItem: (LearningItem, String?) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    focusState: MutableState<ConversationFocusState?>
) {
    // Each section becomes a single lazy list item, not one item per line. Sections appear in the
    // map's iteration order.
    groupedSections.forEach { (sectionTitle, sectionItems) ->
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A blank section title falls back to the module title. The same fallback is used
                // for the preview card title and the focus title, so all three always match.
                Text(
                    text = sectionTitle.ifBlank { moduleTitle },
                    color = YueTheme.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                // Dialogue packs show a single preview card per section that opens the immersive
                // focus view. Other packs list every line as its own card.
                if (pack.kind == LearningPackKind.Dialogues) {
                    DialogueSectionPreviewCard(
                        title = sectionTitle.ifBlank { moduleTitle },
                        items = sectionItems,
                        learningSettings = learningSettings,
                        onOpen = remember(sectionItems, onItemViewed, focusState, sectionTitle, moduleTitle) {
                            {
                                // An empty section has no first item, so onItemViewed is skipped.
                                // The focus state is still set, with an empty item list.
                                sectionItems.firstOrNull()?.let(onItemViewed)
                                focusState.value = ConversationFocusState(
                                    items = sectionItems,
                                    startIndex = 0,
                                    title = sectionTitle.ifBlank { moduleTitle }
                                )
                            }
                        }
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        sectionItems.forEach { dialogueItem ->
                            val itemIndex = pack.items.indexOfFirst { it.id == dialogueItem.id }.coerceAtLeast(0)
                            // Learned and favorite state is looked up by "packId:itemId". For
                            // example, pack "p1" and item "7" give "p1:7". This must match the
                            // keys the caller stores in learnedItems and favoriteItems.
                            val key = pack.id + ":" + dialogueItem.id
                            val isLearned = learnedItems.contains(key)
                            val isFavorite = favoriteItems.contains(key)
                            val displayedPronunciation = dialogueItem.pronunciation.displayedPronunciation(learningSettings)
                            // The click lambdas are remembered per item so the card receives the
                            // same instances across recompositions until their keys change.
                            val handlePlay = remember(onPlayItem, dialogueItem) {
                                { onPlayItem(dialogueItem, null) }
                            }
                            // isLearned is a remember key so the callback is rebuilt when the
                            // state flips. The callback receives the state as it was shown, not
                            // the new one.
                            val handleToggleLearned = remember(onToggleLearned, dialogueItem, isLearned) {
                                { onToggleLearned(dialogueItem, isLearned) }
                            }
                            // isFavorite is keyed for the same reason: the callback reports the
                            // favorite state as currently displayed.
                            val handleToggleFavorite = remember(onToggleFavorite, dialogueItem, isFavorite) {
                                { onToggleFavorite(dialogueItem, isFavorite) }
                            }
                            val handleStartPractice = remember(onStartPractice, dialogueItem) {
                                { onStartPractice(dialogueItem) }
                            }
                            // Unlike the dialogue preview, this focus opens on the whole
                            // pack.items list, starting at this item's position in the pack. The
                            // position is not taken within the section, so itemIndex must come
                            // from pack.items and not from sectionItems.
                            val handleViewed = remember(
                                onItemViewed,
                                dialogueItem,
                                focusState,
                                pack,
                                itemIndex,
                                sectionTitle,
                                moduleTitle
                            ) {
                                {
                                    onItemViewed(dialogueItem)
                                    focusState.value = ConversationFocusState(
                                        items = pack.items,
                                        startIndex = itemIndex,
                                        title = sectionTitle.ifBlank { moduleTitle }
                                    )
                                }
                            }
                            ConversationLineCard(
                                item = dialogueItem,
                                pronunciation = displayedPronunciation,
                                isLearned = isLearned,
                                isFavorite = isFavorite,
                                isPlaying = false,
                                onPlay = handlePlay,
                                onToggleLearned = handleToggleLearned,
                                onToggleFavorite = handleToggleFavorite,
                                onPractice = handleStartPractice,
                                onViewed = handleViewed
                            )
                        }
                    }
                }
            }
        }
    }
}


/**
 * Clickable summary card for one dialogue section. It shows the title, the line count, the first
 * two lines and how many lines remain.
 */
@Composable
private fun DialogueSectionPreviewCard(
    title: String,
    items: List<LearningItem>,
    learningSettings: LocalLearningSettings,
    onOpen: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = YueTheme.card),
        border = BorderStroke(1.dp, YueTheme.line),
        shape = RoundedCornerShape(20.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        title,
                        color = YueTheme.text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                    // The count covers every item in the section, not only the two previewed
                    // below.
                    Text(
                        "这一轮 ${items.size} 条对话，点击在 Dailio 风格沉浸播放",
                        color = YueTheme.muted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
                Surface(
                    color = YueTheme.cta,
                    shape = YueTheme.chipShape
                ) {
                    Text(
                        "开始对话",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = YueTheme.text,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the first two lines are previewed. Fewer items simply show fewer rows.
                items.take(2).forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The chip's tint and text colour both derive from the partner name, so a
                        // speaker keeps the same accent everywhere.
                        Surface(
                            color = conversationPartnerName(item.speaker).conversationAccent().copy(alpha = 0.12f),
                            shape = YueTheme.chipShape
                        ) {
                            Text(
                                conversationPartnerName(item.speaker),
                                modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                color = conversationPartnerName(item.speaker).conversationAccent(),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // The preview shows the cleaned conversation text, while the full line
                            // card shows item.japanese as is.
                            Text(
                                cleanConversationText(item.japanese),
                                color = YueTheme.text,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                maxLines = 2,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                            Text(
                                item.pronunciation.displayedPronunciation(learningSettings),
                                color = YueTheme.muted,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // The remainder count only appears when something is hidden. For example, 5 items
                // show 2 rows and the text reports 3 more.
                if (items.size > 2) {
                    Text(
                        "后面还有 ${items.size - 2} 条对话",
                        color = YueTheme.blue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Card for a single line: a speaker badge, a status hint, action buttons, then the text, the
 * optional pronunciation and the Chinese meaning.
 */
@Composable
private fun ConversationLineCard(
    item: LearningItem,
    pronunciation: String?,
    isLearned: Boolean,
    isFavorite: Boolean,
    isPlaying: Boolean,
    onPlay: () -> Unit,
    onToggleLearned: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPractice: () -> Unit,
    onViewed: () -> Unit
) {
    val speakerName = conversationPartnerName(item.speaker)
    val speakerColor = speakerName.conversationAccent()
    // A line counts as the user's turn only when its role key is exactly "user".
    val isUserTurn = item.conversationRoleKey() == "user"
    // Tapping anywhere on the card plays the line. The row buttons handle their own clicks
    // separately.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPlay),
        colors = CardDefaults.cardColors(containerColor = YueTheme.card),
        border = BorderStroke(1.dp, if (isUserTurn || isPlaying || isLearned || isFavorite) speakerColor.copy(alpha = 0.22f) else YueTheme.line),
        shape = RoundedCornerShape(18.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge background is stronger while playing (0.16 alpha) than at rest
                    // (0.08).
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(YueTheme.chipShape)
                            .background(speakerColor.copy(alpha = if (isPlaying) 0.16f else 0.08f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge shows only the first character of the speaker name. An empty
                        // name leaves the badge blank.
                        Text(
                            text = speakerName.take(1),
                            color = speakerColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = speakerName,
                            color = speakerColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black
                        )
                        // The playing hint takes priority over the user-turn hint, which takes
                        // priority over the default tap hint.
                        Text(
                            text = if (isPlaying) "当前正在说这一句" else if (isUserTurn) "用户视角回合" else "点整行即可播放",
                            color = if (isPlaying) speakerColor else YueTheme.muted,
                            fontSize = 11.sp
                        )
                    }
                }
                RowButtons(
                    isLearned = isLearned,
                    isFavorite = isFavorite,
                    accentColor = speakerColor,
                    onToggleLearned = onToggleLearned,
                    onToggleFavorite = onToggleFavorite,
                    onPractice = onPractice
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    item.japanese,
                    color = YueTheme.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 22.sp
                )
                // A null or blank pronunciation hides the row entirely rather than leaving an
                // empty gap.
                if (!pronunciation.isNullOrBlank()) {
                    Text(
                        pronunciation,
                        color = YueTheme.muted,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                }
                Text(
                    item.chinese,
                    color = YueTheme.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}


/**
 * Three fixed-size 34dp actions: learned, favorite and practice. The first two tint with the
 * speaker accent when active.
 */
@Composable
private fun RowButtons(
    isLearned: Boolean,
    isFavorite: Boolean,
    accentColor: Color,
    onToggleLearned: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPractice: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // While learned, the button uses a tinted container and the accent colour. Otherwise it
        // uses the soft card colours.
        IconButton(
            onClick = onToggleLearned,
            modifier = Modifier.size(34.dp),
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = if (isLearned) accentColor.copy(alpha = 0.18f) else YueTheme.cardSoft,
                contentColor = if (isLearned) accentColor else YueTheme.muted
            )
        ) {
            Icon(if (isLearned) Icons.Rounded.CheckCircle else Icons.Rounded.CheckCircle, contentDescription = null)
        }
        IconButton(
            onClick = onToggleFavorite,
            modifier = Modifier.size(34.dp),
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = if (isFavorite) accentColor.copy(alpha = 0.18f) else YueTheme.cardSoft,
                contentColor = if (isFavorite) accentColor else YueTheme.muted
            )
        ) {
            // The favorite state is shown by switching between the filled and outlined bookmark
            // icons.
            Icon(
                if (isFavorite) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                contentDescription = null
            )
        }
        // The practice button has no state, so it always uses the neutral colours.
        IconButton(
            onClick = onPractice,
            modifier = Modifier.size(34.dp),
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = YueTheme.cardSoft,
                contentColor = YueTheme.muted
            )
        ) {
            Icon(Icons.Rounded.Mic, contentDescription = null)
        }
    }
}
