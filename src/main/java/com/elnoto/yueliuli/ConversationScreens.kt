/*
 * Draws a learning pack's detail screens in Compose: a scrolling list of the pack's lines grouped
 * by category, and a focused view that shows one line at a time and replaces the list once a
 * section is opened. ConversationPackDetail keeps a nullable ConversationFocusState in state
 * remembered per pack id; setting it swaps in ConversationFocusDetail, and clearing it from the
 * back pill or system back returns to the list. Learned and favourite status is read from the
 * caller's sets with "packId:itemId" keys, and every change goes back out through callbacks
 * instead of being stored here. In the focused view of dialogue packs, playback chains from line
 * to line: the completion callback handed to onPlayItem moves the index forward and plays again
 * for as long as auto-play stays on. Other helpers give more card layouts and a MutableState-based
 * set of playback handlers for previous, next, replay and auto-play.
 */
package com.elnoto.yueliuli

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.ui.components.UnifiedVoicePracticeControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point for a pack's detail screen. It shows either the grouped list or, while a section is
 * focused, ConversationFocusDetail for that section. It holds no learned or favourite state of its
 * own: each flag is looked up in learnedItems and favoriteItems, and every user action is passed
 * back out through the on* callbacks.
 */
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
    onPlayItem: (LearningItem, onComplete: (() -> Unit)?) -> Unit,
    onStopPlayback: () -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit
) {
    // Keyed on pack.id, so opening a different pack starts again in list mode with no focus. A
    // null value means the list is shown, and a non-null value holds the items, start index and
    // title for the focused view.
    val focusState = remember(pack.id) { mutableStateOf<ConversationFocusState?>(null) }
    // Reading .value here subscribes this composable to the state, so setting or clearing the
    // focus anywhere below recomposes it and switches between the two modes.
    val currentFocus = focusState.value
    // While a section is focused, the focused view replaces the pack list.
    if (currentFocus != null) {
        // The back handler is registered only while a section is focused, so system back first
        // closes the focused view and returns to the list. In list mode the press goes to whatever
        // outer handler is registered instead.
        BackHandler(onBack = { focusState.value = null })
        // Two exits are passed down: onBack only clears the focus and goes back to the list, while
        // onExitPack is the caller's onBack and leaves the pack altogether.
        ConversationFocusDetail(
            pack = pack,
            focusItems = currentFocus.items,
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
            onBack = { focusState.value = null },
            onExitPack = onBack,
            onPlayItem = onPlayItem,
            onStopPlayback = onStopPlayback,
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onItemViewed = onItemViewed,
            onStartPractice = onStartPractice
        )
        // Returning here keeps the list from also being composed under the focused view.
        return
    }

    // Only this pack's items are counted, each checked by its "packId:itemId" key. For pack "p1"
    // with item "3", the key is "p1:3". Entries in learnedItems that belong to other packs are
    // never matched, and two items sharing an id are each counted.
    val learnedCount = pack.items.count { item -> "${pack.id}:${item.id}" in learnedItems }
    // Any kind other than Dialogues gets the phrase-module label.
    val moduleTitle = if (pack.kind == LearningPackKind.Dialogues) "情景对话" else "场景短语"

    // The list fills the screen under the status bar. Its 96dp bottom padding is larger than the
    // 20dp on the other sides, so the last section card can be scrolled well above the lower edge.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Header and status messages share one lazy item, so they scroll as a single block and get
        // no spacing between them from spacedBy.
        item {
            // The header receives both the reminder and practice messages, so status text
            // stays visible on the list as well as in the focused view.
            conversationPackDetailItem(
                onBack = onBack,
                practiceMessage = practiceMessage,
                reminderMessage = reminderMessage,
                moduleTitle = moduleTitle,
                pack = pack,
                learnedCount = learnedCount
            )
        }

        // groupBy keeps categories in the order they first appear and keeps item order within each
        // group. Null categories become "" and merge with empty ones. For categories [A, null, A,
        // ""], the groups are A=[1,3] and ""=[2,4]. groupBy never makes an empty group, so every
        // section has at least one line.
        pack.items.groupBy { it.category.orEmpty() }.forEach { (category, groupItems) ->
            item {
                // A blank category is titled with the pack title. The focus state gets only this
                // group's items, so next and previous in the focused view stay inside the section.
                // getOrElse falls back to the group's first item if an index is ever outside the
                // group.
                PracticeSectionCard(
                    title = category.ifBlank { pack.title },
                    subtitle = if (pack.kind == LearningPackKind.Dialogues) "闭口拆解后，开口照着说出来" else "缩小范围后，专注当前这几个表达",
                    actionText = "聚焦练习",
                    // Clicking any line enters the focused view on this
                    // section and jumps to that exact line.
                    onActionClick = { initial ->
                        onItemViewed(groupItems.getOrElse(initial) { groupItems.first() })
                        focusState.value = ConversationFocusState(groupItems, initial, category.ifBlank { pack.title })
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
                            // Each row has a numbered badge, a text column that takes the
                            // remaining width through weight(1f), and a trailing icon. Clicking
                            // anywhere on the surrounding Surface runs selectLine(index).
                            Row(
                                modifier = Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    shape = RoundedCornerShape(18.dp),
                                    color = YueTheme.studyPrimary().copy(alpha = 0.1f)
                                ) {
                                    // The badge shows the line's 1-based position inside its
                                    // section, not inside the whole pack. The third line of a
                                    // category shows "3".
                                    Text(
                                        "${index + 1}",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = YueTheme.studyPrimary()
                                    )
                                }
                                Spacer(modifier = Modifier.width(10.dp))
                                // weight(1f) lets the text column shrink to fit, so long text is
                                // cut short instead of pushing the icon off the row.
                                Column(modifier = Modifier.weight(1f)) {
                                    // The primary text is kept to one line and the secondary text
                                    // below it to at most three, each ending in an ellipsis when
                                    // cut.
                                    Text(
                                        item.primaryText,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyLarge,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        item.secondaryText,
                                        maxLines = 3,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = YueTheme.studyTextSubtle()
                                    )
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                // The icon draws nothing interactive of its own. The row's Surface
                                // handles the click, and the content description is what
                                // accessibility services announce for it.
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

// One section of the pack list: title, subtitle and a pill that opens the section at its first
// line, then the rows; selectLine(i) gives the click that opens the section at line i.
@Composable
private fun PracticeSectionCard(
    title: String,
    subtitle: String,
    actionText: String,
    onActionClick: (Int) -> Unit,
    content: @Composable (selectLine: (Int) -> () -> Unit) -> Unit
) {
    // The section is drawn inside the app's shared card with a 24 radius. Title, subtitle, pill
    // and rows are stacked with 10dp between them.
    AppCard(modifier = Modifier.fillMaxWidth(), radius = 24) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(title, color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = YueTheme.mutedText, fontSize = 13.sp)
            // The pill always opens the focused view at the section's first line, which is index
            // 0.
            NavPill(actionText, { onActionClick(0) })
            // content gets a factory: selectLine(i) builds a new zero-argument click lambda that
            // forwards i to onActionClick. Row 2 therefore opens the focus at index 2.
            content { index -> { onActionClick(index) } }
        }
    }
}

// Study-page colours of the section rows, taken from the theme's own colours.
private fun YueTheme.studyPrimary(): Color = primary

/**
 * Surface colour used for the section rows.
 */
@Composable
private fun YueTheme.studySurfaceLowest(): Color = surface

/**
 * Outline colour of the section rows, taken from the theme border.
 */
@Composable
private fun YueTheme.studyOutlineVariant(): Color = border

/**
 * Subtitle colour of the section rows, taken from the theme's muted text.
 */
@Composable
private fun YueTheme.studyTextSubtle(): Color = mutedText

// Stand-in for the missing Hugeicons art: one plain solid shape.
private object HugeIcons {
    /**
     * A getter is used, so Icons.Filled.Star is read again on each access instead of being stored
     * in a field.
     */
    val Stars01: ImageVector get() = Icons.Filled.Star
}

// Header item of a learning pack's detail list: back pill, titles, description,
// learning progress and status messages.
@Composable
private fun LazyItemScope.conversationPackDetailItem(
    onBack: () -> Unit,
    practiceMessage: String?,
    reminderMessage: String?,
    moduleTitle: String,
    pack: LearningPack,
    learnedCount: Int,
) {
    // This pill leaves the pack entirely through the caller's onBack. It does not switch between
    // list and focus.
    NavPill("‹ 返回", onBack)
    Spacer(Modifier.height(14.dp))
    // Module label, pack title, optional description, progress bar and count are stacked with 8dp
    // between them.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(moduleTitle, color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
        Text(pack.title, color = YueTheme.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
        // The description is shown only when it is non-null and not blank, so an empty description
        // leaves no gap.
        pack.description?.takeIf(String::isNotBlank)?.let {
            Text(it, color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        // The empty-pack check keeps a 0/0 division from producing NaN. With 3 of 12 lines
        // learned, the bar is at 0.25.
        LinearProgressIndicator(
            progress = { if (pack.items.isEmpty()) 0f else learnedCount / pack.items.size.toFloat() },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(999.dp)),
            color = YueTheme.primary,
            trackColor = Color(0x1A000000),
        )
        // The same count is shown as text, for example "3/12".
        Text("$learnedCount/${pack.items.size}", color = YueTheme.mutedText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    // Playback status is passed as null, so on the list only practice and reminder messages can
    // appear. Playback status is shown only in the focused view.
    DetailStatusMessages(null, practiceMessage, reminderMessage)
}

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
    // Each section becomes a single lazy item that holds its title and either a preview card or
    // all of its lines. Map iteration order decides section order. Unlike the list in
    // ConversationPackDetail, the lines here open the focused view on the whole pack.
    groupedSections.forEach { (sectionTitle, sectionItems) ->
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A blank section title falls back to the module title. The preview card below
                // uses the same fallback.
                Text(
                    text = sectionTitle.ifBlank { moduleTitle },
                    color = YueTheme.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                // Dialogue packs show one preview card per section, which opens the focus at its
                // first line. Other packs show every line as its own card.
                if (pack.kind == LearningPackKind.Dialogues) {
                    // The onOpen lambda is remembered with its inputs as keys, so the card gets
                    // the same lambda object across recompositions until one of them changes.
                    SpeakerDialogueSectionPreviewCard(
                        title = sectionTitle.ifBlank { moduleTitle },
                        items = sectionItems,
                        learningSettings = learningSettings,
                        onOpen = remember(sectionItems, onItemViewed, focusState, sectionTitle, moduleTitle) {
                            {
                                // firstOrNull leaves an empty section without a viewed callback
                                // instead of throwing. The focus state is still set, with index 0.
                                sectionItems.firstOrNull()?.let(onItemViewed)
                                focusState.value = ConversationFocusState(
                                    items = sectionItems,
                                    initialIndex = 0,
                                    sectionTitle = sectionTitle.ifBlank { moduleTitle }
                                )
                            }
                        }
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        sectionItems.forEach { lineItem ->
                            val itemIndex = pack.items.indexOfFirst { it.id == lineItem.id }.coerceAtLeast(0)
                            // The key has the same "packId:itemId" form as in every other lookup
                            // in this file.
                            val key = pack.id + ":" + lineItem.id
                            val isLearned = learnedItems.contains(key)
                            val isFavorite = favoriteItems.contains(key)
                            // The pronunciation shown is formatted according to the learning
                            // settings before the card receives it.
                            val displayedPronunciation = lineItem.pronunciation.displayedPronunciation(learningSettings)
                            // The line is played with no completion callback, so playback from the
                            // list never moves on to the next line.
                            val handlePlay = remember(onPlayItem, lineItem) {
                                { onPlayItem(lineItem, null) }
                            }
                            // The learned flag is sent as it stands, not negated. Because
                            // isLearned is one of the remember keys, the lambda is rebuilt
                            // whenever the flag changes and never sends an old value.
                            val handleToggleLearned = remember(onToggleLearned, lineItem, isLearned) {
                                { onToggleLearned(lineItem, isLearned) }
                            }
                            // Works like the learned toggle: the current favourite flag is sent as
                            // is, and the lambda is rebuilt whenever the flag changes.
                            val handleToggleFavorite = remember(onToggleFavorite, lineItem, isFavorite) {
                                { onToggleFavorite(lineItem, isFavorite) }
                            }
                            val handleStartPractice = remember(onStartPractice, lineItem) {
                                { onStartPractice(lineItem) }
                            }
                            // Every value the lambda captures is a key, so a change in the pack,
                            // the index or the titles rebuilds it and it never opens the focus
                            // with old data.
                            val handleViewed = remember(
                                onItemViewed,
                                lineItem,
                                focusState,
                                pack,
                                itemIndex,
                                sectionTitle,
                                moduleTitle
                            ) {
                                {
                                    // Reports the line as viewed first, then opens the focus on
                                    // all of pack.items at this line's pack index, still titled
                                    // with the section. In that view, next and previous can go
                                    // past the section's edges.
                                    onItemViewed(lineItem)
                                    focusState.value = ConversationFocusState(
                                        items = pack.items,
                                        initialIndex = itemIndex,
                                        sectionTitle = sectionTitle.ifBlank { moduleTitle }
                                    )
                                }
                            }
                            // isPlaying is always false on this path, so these cards never show
                            // the playing hint or the stronger avatar tint.
                            SpeakerConversationLineCard(
                                item = lineItem,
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
 * Tappable summary of one dialogue section: its title, a line count, a start chip, the first two
 * lines with speaker badges, and a note of how many lines are left. Tapping anywhere on the card
 * runs onOpen.
 */
@Composable
private fun SpeakerDialogueSectionPreviewCard(
    title: String,
    items: List<LearningItem>,
    learningSettings: LocalLearningSettings,
    onOpen: () -> Unit
) {
    // clickable is on the card's own modifier, so the whole card area, including the chip, runs
    // onOpen. The chip has no click handler of its own.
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
                        overflow = TextOverflow.Ellipsis
                    )
                    // The hint text includes items.size, so a section with 6 lines shows 6 there.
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
                // Only the first two lines are previewed. A section with one line shows just that
                // line.
                items.take(2).forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The badge colour comes from the speaker name, so every line by the same
                        // speaker gets the same accent, here at 12% alpha behind the name.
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
                            // card shows item.cantonese as is.
                            Text(
                                cleanConversationText(item.cantonese),
                                color = YueTheme.text,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The pronunciation uses the same formatting as the full cards, but
                            // here it is kept to one line.
                            Text(
                                item.pronunciation.displayedPronunciation(learningSettings),
                                color = YueTheme.muted,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // The remaining count is shown only past two lines. For 5 lines it reports 3 more.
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
 * optional pronunciation and the translation.
 */
@Composable
private fun SpeakerConversationLineCard(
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
    // A null or blank speaker becomes the shared fallback label, so the avatar and name are never
    // empty.
    val speakerName = conversationPartnerName(item.speaker)
    // The accent comes from the name's hashCode. A negative odd hash gives -1 from % 2, which
    // still picks the second colour, so every name maps to one of the two colours.
    val speakerColor = speakerName.conversationAccent()
    // The role key is the item's raw note, the same field the speaker name comes from. Only a line
    // whose note is exactly "user" counts as the user's turn.
    val isUserTurn = item.conversationRoleKey() == "user"
    // Tapping the card plays the line. The border takes the speaker's accent when any of the four
    // states is true and the neutral line colour otherwise.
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
                    // The avatar tint doubles from 0.08 to 0.16 alpha while the line is playing.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(YueTheme.chipShape)
                            .background(speakerColor.copy(alpha = if (isPlaying) 0.16f else 0.08f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // take(1) shows the first character of the speaker name, or of the
                        // fallback label when no speaker is set.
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
                        // The hint is chosen by precedence: playing beats the user-turn hint, and
                        // that beats the default tap-to-play hint.
                        Text(
                            text = if (isPlaying) "当前正在说这一句" else if (isUserTurn) "用户视角回合" else "点整行即可播放",
                            color = if (isPlaying) speakerColor else YueTheme.muted,
                            fontSize = 11.sp
                        )
                    }
                }
                // The action buttons sit at the end of the header row, outside the weighted
                // speaker block, so they keep their size however long the name is.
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
                    item.cantonese,
                    color = YueTheme.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 22.sp
                )
                // The pronunciation line is left out when it is null or blank. The translation
                // below is always drawn.
                if (!pronunciation.isNullOrBlank()) {
                    Text(
                        pronunciation,
                        color = YueTheme.muted,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                }
                Text(
                    item.translation,
                    color = YueTheme.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}


/**
 * Three 34dp icon buttons: learned, favourite and practice. The first two switch to the accent
 * colour while their flag is true. The practice button always keeps the neutral colours.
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
        IconButton(
            onClick = onToggleLearned,
            modifier = Modifier.size(34.dp),
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = if (isLearned) accentColor.copy(alpha = 0.18f) else YueTheme.cardSoft,
                contentColor = if (isLearned) accentColor else YueTheme.muted
            )
        ) {
            // contentDescription is null here, so the button has no spoken label from its icon.
            Icon(Icons.Rounded.CheckCircle, contentDescription = null)
        }
        IconButton(
            onClick = onToggleFavorite,
            modifier = Modifier.size(34.dp),
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = if (isFavorite) accentColor.copy(alpha = 0.18f) else YueTheme.cardSoft,
                contentColor = if (isFavorite) accentColor else YueTheme.muted
            )
        ) {
            // The favourite icon switches between filled and outlined bookmark as well as changing
            // colour.
            Icon(
                if (isFavorite) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                contentDescription = null
            )
        }
        // Starts voice practice through onPractice. It has no on or off state.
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

// Short names the speaker cards above read for LearningItem fields (the speaker is in note) and
// YueTheme colours.
private val LearningItem.cantonese: String get() = primaryText
/**
 * The line's translation is its secondaryText.
 */
private val LearningItem.translation: String get() = secondaryText
/**
 * The speaker name is stored in the item's note field.
 */
private val LearningItem.speaker: String? get() = note
/**
 * Card background, mapped to the theme surface.
 */
private val YueTheme.card: Color @Composable get() = surface
/**
 * cardSoft and line both map to the theme border colour, so idle buttons and card outlines share
 * it.
 */
private val YueTheme.cardSoft: Color @Composable get() = border
private val YueTheme.line: Color @Composable get() = border
/**
 * Secondary text colour, mapped to the theme's muted text.
 */
private val YueTheme.muted: Color @Composable get() = mutedText
/**
 * cta and blue both resolve to the theme primary colour.
 */
private val YueTheme.cta: Color get() = primary
private val YueTheme.blue: Color get() = primary
/**
 * A 999dp corner radius is larger than half the height of any chip here, so chips are fully
 * rounded at the ends. A new shape is created on each access.
 */
private val YueTheme.chipShape: Shape get() = RoundedCornerShape(999.dp)

/**
 * The two-argument call resolves to the package-level displayedPronunciation, not back to this
 * one-argument extension, so the function does not call itself.
 */
private fun String.displayedPronunciation(settings: LocalLearningSettings): String = displayedPronunciation(this, settings)

// A missing or blank speaker gets the fixed label the other line cards use.
private fun conversationPartnerName(speaker: String?): String = speaker?.takeIf { it.isNotBlank() } ?: "角色"

// One of two accents, picked by the name, so a speaker keeps the same colour everywhere.
private fun String.conversationAccent(): Color = if (hashCode() % 2 == 0) YueTheme.primary else Color(0xFFFF8C35)

/**
 * Only leading and trailing whitespace is removed. The text inside is left untouched.
 */
private fun cleanConversationText(text: String): String = text.trim()

/**
 * A null note becomes "", which never equals "user", so such a line is never treated as the user's
 * turn.
 */
private fun LearningItem.conversationRoleKey(): String = note.orEmpty()

/**
 * Delay before the first auto-played line when a dialogue section opens. Later lines follow as
 * soon as each completion callback runs.
 */
private const val AutoPlayStartDelayMilliseconds = 500L

/**
 * Focused study view over focusItems. It keeps the current index, the translation toggle, the
 * auto-play flag and the pending auto-play job, and shows one card area with header, progress and
 * controls. Dialogue packs get a scrolling thread with play, previous, next and auto-play buttons.
 * Phrase packs get a single bubble with previous and next buttons, which move the index without
 * playing.
 */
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
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    onStopPlayback: () -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
) {
    // The dark-mode flag picks the card gradient further down.
    val isDark = isSystemInDarkTheme()
    // Labels for the back and exit pills come from the app text provider.
    val copy = LocalAppCopy.current
    // The scope is tied to this composable. Jobs launched in it are cancelled when the view leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on the pack, the item list and the start index, so opening another section resets the
    // position. The index is clamped into range: a start index of 9 with 4 items gives 3. With an
    // empty list, coerceAtLeast turns the upper bound -1 into 0, so coerceIn(0, 0) gives 0 instead
    // of throwing on a reversed range.
    val currentIndexState = remember(pack.id, focusItems, initialIndex) {
        mutableStateOf(initialIndex.coerceIn(0, (focusItems.size - 1).coerceAtLeast(0)))
    }
    // The delegate reads and writes the same state object that focusDetailPage receives, so a tap
    // in the thread and the buttons here change one shared index.
    var currentIndex by currentIndexState
    // The item is null only when focusItems is empty. The whole card and controls block is then
    // skipped.
    val item = focusItems.getOrNull(currentIndex)
    val moduleTitle = if (pack.kind == LearningPackKind.Dialogues) "情景对话" else "场景短语"

    val isDialoguePack = pack.kind == LearningPackKind.Dialogues

    // ── 仅对话类使用 ──
    var showTranslation by remember(pack.id, sectionTitle) { mutableStateOf(true) }
    // Auto-play starts on for dialogue packs and off for phrase packs. The flag, the translation
    // toggle and the job are reset when the pack or section title changes, but not when the index
    // changes.
    var isAutoPlaying by remember(pack.id, sectionTitle) { mutableStateOf(isDialoguePack) }
    // Holds the coroutine started from the last completion callback, so previous, next, the
    // auto-play toggle and disposal can cancel a pending advance.
    var autoPlayJob by remember(pack.id, sectionTitle) { mutableStateOf<Job?>(null) }

    // Plays the current line; with autoAdvance the following lines keep playing while auto-play is on.
    fun playCurrent(autoAdvance: Boolean) {
        // The index is read when this runs, not when the function was created. If the list is
        // empty or the index is out of range, nothing plays.
        val current = focusItems.getOrNull(currentIndex) ?: return
        // The trailing lambda is passed to onPlayItem as the completion callback. The index moves
        // only when the caller invokes it.
        onPlayItem(current) {
            // Both flags are checked when the callback runs, so switching auto-play off while a
            // line is playing ends the chain at that line.
            if (autoAdvance && isAutoPlaying) {
                // Each advance runs in a new coroutine in the composition scope, and the reference
                // is kept so the controls below can cancel it.
                autoPlayJob = scope.launch {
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

    // Re-runs whenever the index or list changes, so every line the user lands on, including the
    // first one, is reported through onItemViewed once per change.
    LaunchedEffect(pack.id, currentIndex, focusItems) {
        focusItems.getOrNull(currentIndex)?.let(onItemViewed)
    }
    // The short delay before the first line lets the screen settle before audio starts; it only
    // runs when the list is non-empty and auto-play is on when the effect starts.
    LaunchedEffect(pack.id, sectionTitle, isDialoguePack) {
        // This effect is keyed only on pack, section and kind, so moving between lines never
        // restarts the delayed start. Phrase packs never auto-start because the flag starts false
        // for them.
        if (isDialoguePack && focusItems.isNotEmpty() && isAutoPlaying) {
            delay(AutoPlayStartDelayMilliseconds)
            playCurrent(true)
        }
    }
    // When the pack or section changes, or the view leaves composition, playback is stopped and
    // any pending advance is cancelled, so audio does not keep playing for a screen that is gone.
    DisposableEffect(pack.id, sectionTitle) {
        onDispose {
            onStopPlayback()
            autoPlayJob?.cancel()
        }
    }

    // The progress bar below shows the position, not learned status: at index 2 of 5 it reads 0.6,
    // and it reads 0 for an empty list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // ── 顶部栏 ──
        if (isDialoguePack) {
            // The dialogue header has a back pill that returns to the list, centred section and
            // module titles, and a translation toggle. Unlike the phrase header, it has no exit
            // pill and no position counter.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onBack here returns to the pack list. It does not leave the pack.
                NavPill(copy.listBack, onBack)
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null section title is shown as empty text, so the row keeps its layout.
                    Text(sectionTitle.orEmpty(), color = YueTheme.text, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Text(moduleTitle, color = YueTheme.mutedText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // The toggle only flips showTranslation, which only the dialogue thread reads to
                // show or hide each line's secondary text.
                VocabControlPill(
                    text = if (showTranslation) "译文开" else "译文关",
                    enabled = true,
                    onClick = { showTranslation = !showTranslation },
                )
            }
        } else {
            // The phrase header shows the module label, a 1-based "current / total" counter, and
            // the section title when it is not blank.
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
                    // With currentIndex 2 of 10 items the counter reads "3 / 10".
                    Text(
                        "${currentIndex + 1} / ${focusItems.size}",
                        color = YueTheme.text, fontSize = 15.sp, fontWeight = FontWeight.Black,
                    )
                    if (!sectionTitle.isNullOrBlank()) {
                        Text(
                            sectionTitle,
                            color = YueTheme.mutedText,
                            fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // Exit leaves the pack through onExitPack, not just the focused view.
                NavPill(copy.exit, onExitPack, textColor = YueTheme.mutedText)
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
            // The key has the same form as in the list, so flags match the pack-level sets.
            val key = pack.id + ":" + it.id
            val isLearned = learnedItems.contains(key)
            val isFavorite = favoriteItems.contains(key)

            // weight(1f) makes the card fill the height left after the header, progress bar and
            // controls. The gradient colours depend on dark mode.
            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                radius = 30,
                brush = Brush.linearGradient(
                    colors = if (isDark) listOf(Color(0xFF2A2A2D), Color(0xFF31343A))
                    else listOf(Color.White, Color(0xFFF9FBFD)),
                ),
            ) {
                // The index state is passed as a MutableState, so tapping a bubble in the dialogue
                // thread writes the index directly. That tap does not stop playback or touch the
                // auto-play job.
                focusDetailPage(
                    isDialoguePack = isDialoguePack,
                    focusItems = focusItems,
                    currentIndexState = currentIndexState,
                    learningSettings = learningSettings,
                    showTranslation = showTranslation,
                    item = it,
                    isPracticeListening = isPracticeListening,
                    isPracticeScoring = isPracticeScoring,
                    onStartPractice = onStartPractice,
                    onPlayItem = onPlayItem,
                )
            }
            // All three status messages are shown here, unlike the list header, which leaves out
            // playback.
            DetailStatusMessages(
                playbackMessage = playbackMessage,
                practiceMessage = practiceMessage,
                reminderMessage = reminderMessage,
            )
            // These toggles send the negated flag, that is, the state being asked for. If a line
            // is learned, the click calls onToggleLearned(item, false).
            LearnedFavoritePills(isLearned, isFavorite, { onToggleLearned(it, !isLearned) }, { onToggleFavorite(it, !isFavorite) })

            // Dialogue controls are a row of previous, play and next, then a full-width auto-play
            // toggle.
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
                                // Audio is stopped and any pending advance is cancelled before the
                                // index moves, so a completion that was already scheduled cannot
                                // also move it.
                                onStopPlayback()
                                autoPlayJob?.cancel()
                                currentIndex -= 1
                                // The new line plays only while auto-play is on, and it continues
                                // the chain. With auto-play off, previous only moves the
                                // highlight.
                                if (isAutoPlaying) {
                                    playCurrent(true)
                                }
                            }
                        },
                    )
                    // Plays the current line once with autoAdvance false, so its completion does
                    // not move on even while auto-play is on.
                    SymbolActionPill(
                        symbol = "▶",
                        enabled = true,
                        modifier = Modifier.weight(1f),
                        onClick = { playCurrent(false) },
                    )
                    // Works like previous in the other direction: disabled at the last line, stops
                    // and cancels before moving, and plays only while auto-play is on.
                    DirectionArrowPill(
                        direction = ArrowDirection.Next,
                        enabled = currentIndex < focusItems.lastIndex,
                        onClick = {
                            if (currentIndex < focusItems.lastIndex) {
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

                // The symbol and selected state show the flag: a stop square while auto-playing
                // and a double play arrow otherwise.
                SymbolActionPill(
                    symbol = if (isAutoPlaying) "■" else "▷▷",
                    enabled = true,
                    selected = isAutoPlaying,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (isAutoPlaying) {
                            // Clearing the flag first makes any completion that still arrives see
                            // auto-play off. The job is then cancelled and dropped, and the audio
                            // is stopped.
                            isAutoPlaying = false
                            autoPlayJob?.cancel()
                            autoPlayJob = null
                            onStopPlayback()
                        } else {
                            // The flag has to be true before playCurrent runs, because the
                            // completion callback checks it before it advances.
                            isAutoPlaying = true
                            playCurrent(true)
                        }
                    },
                )
            }
        }

        // ── 左右切换 ──
        if (!isDialoguePack) {
            // Phrase navigation only moves the index, which triggers the viewed effect. No audio
            // starts, and the buttons do nothing at either end.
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

/**
 * Shared stop for the MutableState-based handlers: cancels and clears the pending job, switches
 * auto-play off, then stops the audio.
 */
private fun stopAutoPlay(
    onStopPlayback: () -> Unit,
    autoPlayJob: MutableState<Job?>,
    isAutoPlaying: MutableState<Boolean>,
) {
    autoPlayJob.value?.cancel()
    autoPlayJob.value = null
    isAutoPlaying.value = false
    onStopPlayback()
}

/**
 * Plays the line at currentIndex and, when autoAdvance is set, uses the completion callback to
 * chain to the next line. It works like the local playCurrent in ConversationFocusDetail, but all
 * shared values are passed in as MutableState objects. It is public and not composable, so it can
 * be called from plain click handlers.
 */
fun playCurrent(
    focusItems: List<LearningItem>,
    onPlayItem: (LearningItem, () -> Unit) -> Unit,
    currentIndex: MutableState<Int>,
    scope: CoroutineScope,
    isAutoPlaying: MutableState<Boolean>,
    autoPlayJob: MutableState<Job?>,
    autoAdvance: Boolean,
) {
    // Nothing plays, and nothing is chained, when the index is outside the list.
    val currentItem = focusItems.getOrNull(currentIndex.value) ?: return
    onPlayItem(currentItem) {
        // When playback of the current item finishes, continue with the next one while auto-play is on
        if (autoAdvance && isAutoPlaying.value) {
            // Any pending advance is cancelled before a new one is launched, so at most one job
            // moves the index at a time.
            autoPlayJob.value?.cancel()
            autoPlayJob.value = scope.launch {
                // The flag is checked again inside the coroutine, because auto-play may have been
                // switched off after the job was launched and before it ran.
                if (!isAutoPlaying.value) return@launch
                val nextIndex = currentIndex.value + 1
                // At the end the chain stops and clears its state. With lastIndex 2 and current 2,
                // nextIndex 3 is past the end, so auto-play turns off and the job reference is
                // cleared.
                if (nextIndex > focusItems.lastIndex) {
                    isAutoPlaying.value = false
                    autoPlayJob.value = null
                    return@launch
                }
                // The index is written before the recursive call, so the next call reads the new
                // position and plays that line.
                currentIndex.value = nextIndex
                playCurrent(focusItems, onPlayItem, currentIndex, scope, isAutoPlaying, autoPlayJob, true)
            }
        }
    }
}

// The focus-detail page and the handlers for its previous, next, replay and auto-play controls.

@Composable
private fun focusDetailPage(
    isDialoguePack: Boolean,
    focusItems: List<LearningItem>,
    learningSettings: LocalLearningSettings,
    currentIndexState: MutableState<Int>,
    showTranslation: Boolean,
    item: LearningItem,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    onStartPractice: (LearningItem) -> Unit,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit
) {
    // Dialogue packs show the whole thread, with the current line highlighted and any bubble
    // selectable. Phrase packs show one bubble for the current item with a play button and the
    // voice practice control.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isDialoguePack) {
            // onSelect writes straight into the shared index state. It does not stop playback or
            // change auto-play.
            DialogueFocusThread(
                items = focusItems,
                currentIndex = currentIndexState.value,
                learningSettings = learningSettings,
                showTranslation = showTranslation,
                onSelect = { currentIndexState.value = it }
            )
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PhraseFocusBubble(item = item, learningSettings = learningSettings)
                Spacer(Modifier.height(24.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Plays the phrase once with no completion callback, so phrase packs never
                    // chain to the next item.
                    SymbolActionPill(
                        symbol = "▶",
                        enabled = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { onPlayItem(item, null) }
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The listening and scoring flags come from the caller unchanged. The click starts
                // practice for the item shown.
                UnifiedVoicePracticeControl(
                    isListening = isPracticeListening,
                    isScoring = isPracticeScoring,
                    onClick = { onStartPractice(item) }
                )
            }
        }
    }
}

/**
 * MutableState-based previous: it does nothing at the first line. Otherwise it turns auto-play
 * fully off, moves back one line and plays that line once. Unlike the inline previous button, it
 * leaves auto-play off afterwards.
 */
private fun previousItemClick(
    currentIndex: MutableState<Int>,
    onStopPlayback: () -> Unit,
    autoPlayJob: MutableState<Job?>,
    isAutoPlaying: MutableState<Boolean>,
    focusItems: List<LearningItem>,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    scope: CoroutineScope
) {
    // At index 0 nothing is stopped, so a click on the first line leaves current playback alone.
    if (currentIndex.value > 0) {
        stopAutoPlay(
            onStopPlayback,
            autoPlayJob,
            isAutoPlaying
        )
        currentIndex.value -= 1
        playCurrent(
            focusItems,
            onPlayItem,
            currentIndex,
            scope,
            isAutoPlaying,
            autoPlayJob,
            false
        )
    }
}

/**
 * Plays the current line once, with no advance. The auto-play flag and any pending job are left as
 * they are.
 */
private fun replayCurrent(
    focusItems: List<LearningItem>,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    currentIndex: MutableState<Int>,
    scope: CoroutineScope,
    isAutoPlaying: MutableState<Boolean>,
    autoPlayJob: MutableState<Job?>
) {
    playCurrent(
        focusItems,
        onPlayItem,
        currentIndex,
        scope,
        isAutoPlaying,
        autoPlayJob,
        false
    )
}

/**
 * MutableState-based next: it does nothing at the last line. Otherwise it stops auto-play, moves
 * forward one line and plays it once without chaining.
 */
private fun nextItemClick(
    focusItems: List<LearningItem>,
    currentIndex: MutableState<Int>,
    onStopPlayback: () -> Unit,
    autoPlayJob: MutableState<Job?>,
    isAutoPlaying: MutableState<Boolean>,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    scope: CoroutineScope
) {
    if (currentIndex.value < focusItems.lastIndex) {
        stopAutoPlay(
            onStopPlayback,
            autoPlayJob,
            isAutoPlaying
        )
        currentIndex.value += 1
        playCurrent(
            focusItems,
            onPlayItem,
            currentIndex,
            scope,
            isAutoPlaying,
            autoPlayJob,
            false
        )
    }
}

/**
 * Flips auto-play. Turning it off goes through stopAutoPlay. Turning it on plays the current line
 * with autoAdvance set, so the chain runs on from there.
 */
private fun toggleAutoPlay(
    isAutoPlaying: MutableState<Boolean>,
    onStopPlayback: () -> Unit,
    autoPlayJob: MutableState<Job?>,
    focusItems: List<LearningItem>,
    onPlayItem: (LearningItem, (() -> Unit)?) -> Unit,
    currentIndex: MutableState<Int>,
    scope: CoroutineScope
) {
    if (isAutoPlaying.value) {
        stopAutoPlay(
            onStopPlayback,
            autoPlayJob,
            isAutoPlaying
        )
    } else {
        // The flag is set before playing, because the completion callback advances only while it
        // is true.
        isAutoPlaying.value = true
        playCurrent(
            focusItems,
            onPlayItem,
            currentIndex,
            scope,
            isAutoPlaying,
            autoPlayJob,
            true
        )
    }
}

/**
 * Moves forward one line without any playback or job handling. At the last line it does nothing.
 */
private fun skipToNextItem(
    focusItems: List<LearningItem>,
    currentIndex: MutableState<Int>
) {
    if (currentIndex.value < focusItems.lastIndex) {
        currentIndex.value += 1
    }
}

// One conversation line card, drawn either as a dialogue bubble or as a plain row with text and
// favourite/learned marks.
@Composable
private fun ConversationLineCard(
    item: LearningItem,
    pronunciation: String,
    isLearned: Boolean,
    isFavorite: Boolean,
    dialogue: Boolean,
    onPlayItem: () -> Unit,
    onToggleLearned: () -> Unit,
    onToggleFavorite: () -> Unit,
    onStartPractice: () -> Unit,
    onOpenFocus: () -> Unit
) {
    // Dark mode picks the raw background and border colours in both layouts.
    val darkMode = isSystemInDarkTheme()
    // The dialogue layout is a gradient card with an avatar, speaker, text, pronunciation and a
    // star. The plain layout below is a bordered column. Only the plain layout shows learned
    // status.
    if (dialogue) {
        // A blank or missing note falls back to the same label the other speaker cards use.
        val speaker = item.note?.takeIf { it.isNotBlank() } ?: "角色"
        // Tapping the whole card runs onOpenFocus.
        AppCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenFocus),
            brush = Brush.linearGradient(
                if (darkMode) listOf(Color(0xFF2A2A2D), Color(0xFF32353B)) else listOf(Color.White, Color(0xFFF8FBFD))
            ),
            borderColor = if (darkMode) YueTheme.border else Color(0x12000000)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(39.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFFDBEAFE)),
                        contentAlignment = Alignment.Center
                    ) {
                        // firstOrNull yields "" only for an empty string. Because of the fallback
                        // label, the avatar always gets a character here.
                        Text(
                            text = speaker.firstOrNull()?.toString().orEmpty(),
                            color = YueTheme.primary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(speaker, color = YueTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        Text(item.primaryText, color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        // The pronunciation row is left out when the formatted text is blank.
                        if (pronunciation.isNotBlank()) {
                            Text(pronunciation, color = YueTheme.mutedText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The star only changes colour with the favourite flag. Its glyph stays
                        // the same.
                        Text(
                            text = "⭐",
                            color = if (isFavorite) Color(0xFFE9196B) else YueTheme.mutedText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
                Text(
                    text = item.secondaryText,
                    color = YueTheme.mutedText,
                    fontSize = 12.sp
                )
            }
        }
        // Returning keeps the plain layout from also being drawn under the dialogue card.
        return
    }
    // Modifier order matters here. clip comes before background and border so both follow the
    // rounded shape, and clickable comes before padding so the padding area also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (darkMode) Color(0xFF2A2A2D) else Color.White)
            .border(1.dp, if (darkMode) YueTheme.border else Color(0x12000000), RoundedCornerShape(16.dp))
            .clickable(onClick = onOpenFocus)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Unlike the dialogue layout, there is no fallback here: a line with no speaker note shows
        // no chip.
        item.note?.takeIf { it.isNotBlank() }?.let { speaker ->
            Text(
                text = speaker,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (darkMode) Color(0xFF25262A) else Color.White.copy(alpha = 0.7f))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                color = YueTheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text(item.primaryText, color = YueTheme.text, fontSize = 19.sp, fontWeight = FontWeight.Black)
                if (pronunciation.isNotBlank()) {
                    Text(pronunciation, color = YueTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 13.sp)
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Filled or hollow star for the favourite flag, tinted with the accent when set.
                Text(
                    text = if (isFavorite) "★" else "☆",
                    color = if (isFavorite) Color(0xFFFF8C35) else YueTheme.mutedText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                // The learned flag is shown as a text label, in the primary colour when the line
                // is learned.
                Text(
                    text = if (isLearned) "已学" else "未学",
                    color = if (isLearned) YueTheme.primary else YueTheme.mutedText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Clickable gradient card that previews a dialogue section and opens it on tap.
@Composable
private fun DialogueSectionPreviewCard(title: String, items: List<LearningItem>, learningSettings: LocalLearningSettings, onOpen: () -> Unit) {
    // Dark mode picks the gradient, border and title colours.
    val isDark = isSystemInDarkTheme()
    // The card is clickable as a whole. The gradient and border colours are fixed values chosen by
    // dark mode.
    AppCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen), radius = 20, brush = Brush.linearGradient(colors = if (isDark) listOf(Color(0xFF2A2A2D), Color(0xFF32353B)) else listOf(Color.White, Color(0xFFF8FBFD))), borderColor = if (isDark) YueTheme.border else Color(0x12000000)) {
        VerticalSpace(12)
        // This title uses plain black or white instead of the theme text colour, and the content
        // below draws the title again in its own row.
        Text(text = title, color = if (isDark) Color.White else Color.Black)
        VerticalSpace(8)
        // The content adds its own 16dp padding, title row, bubbles and remainder note.
        dialogueSectionPreviewCardContent(items, title, isDark, learningSettings)
        VerticalSpace(12)
    }
}

/**
 * The Int is read as dp, so VerticalSpace(12) adds a 12dp gap.
 */
@Composable
private fun VerticalSpace(height: Int) = Spacer(Modifier.height(height.dp))

// Content of the dialogue section preview card: a title row,
// the first three learning items, and a count of the items that are not shown.
@Composable
fun dialogueSectionPreviewCardContent(
    items: List<LearningItem>,
    title: String,
    isDark: Boolean,
    learningSettings: LocalLearningSettings
) {
    // Public content block for a dialogue preview. It shows a title row with the line count, up to
    // three alternating bubbles, and a remainder note.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                color = YueTheme.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f)
            )
            // The total line count is shown next to the title, for example "6" with the count
            // label for six lines.
            Text(
                "${items.size} 句",
                color = YueTheme.mutedText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items.take(3).forEachIndexed { index, item ->
                // Alternate bubbles between the left and right side
                val isLeft = index % 2 == 0
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (isLeft) Arrangement.Start else Arrangement.End
                ) {
                    // Each bubble takes 86% of the width. Because rows alternate between start and
                    // end, the empty strip moves from side to side, which shows the
                    // back-and-forth.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.86f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                if (isDark) {
                                    if(isLeft) Color(0xFF26272A) else Color(0xFF26303A)
                                } else {
                                    if(isLeft) Color(0xFFF7F9FC) else Color(0xFFEEF8FF)
                                }
                            )
                            .border(1.dp, if (isDark) YueTheme.border else Color(0x12000000), RoundedCornerShape(18.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The role label is shown only when the note is not blank. No fallback
                            // name is drawn here.
                            item.note?.takeIf { it.isNotBlank() }?.let { role ->
                                Text(role, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Text(item.primaryText, color = YueTheme.text, fontSize = 15.sp, fontWeight = FontWeight.Black)
                            // The pronunciation row is left out when the formatted pronunciation
                            // is blank.
                            val displayPronunciation = displayedPronunciation(item.pronunciation, learningSettings)
                            if (displayPronunciation.isNotBlank()) {
                                Text(displayPronunciation, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
        // The remainder note appears only past three lines. For 5 lines it reports 2 more.
        if (items.size > 3) {
            Text("还有 ${items.size - 3} 句", color = YueTheme.mutedText, fontSize = 12.sp)
        }
    }
}

// The phrase focus bubble lays out a category, note, primary text, pronunciation and secondary text.
@Composable
private fun PhraseFocusBubble(item: LearningItem, learningSettings: LocalLearningSettings) {
    // The category label sits above the bubble. Inside the bubble come the note, the large primary
    // text, the optional pronunciation and the secondary text.
    val isDark = isSystemInDarkTheme()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label and its 10dp spacer are added together, so a blank category leaves no gap.
        item.category?.takeIf(String::isNotBlank)?.let {
            Text(it, color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(10.dp))
        }
        // clip and border use the same shape, with a small top-start corner that gives a
        // speech-bubble look. Clipping first keeps the background inside the rounded outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 24.dp))
                .background(
                    if (isDark) Color(0xFF26272B) else Color.White.copy(alpha = 0.94f)
                )
                .border(
                    width = 1.dp,
                    color = if (isDark) YueTheme.border else Color(0x11000000),
                    shape = RoundedCornerShape(topStart = 6.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 24.dp)
                )
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The note is shown only when it is not blank.
            item.note?.takeIf(String::isNotBlank)?.let {
                Text(it, color = YueTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            // At 34sp, the primary text is the largest element in the focused phrase view.
            Text(
                text = item.primaryText,
                color = YueTheme.text,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black
            )
            // Blank formatted pronunciations are dropped, so no empty row is added.
            displayedPronunciation(item.pronunciation, learningSettings).takeIf(String::isNotBlank)?.let {
                Text(it, color = YueTheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
            // The secondary text is always drawn, even when it is empty.
            Text(
                text = item.secondaryText,
                color = YueTheme.mutedText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

// Dialogue context panel: scrolls to the current item and lists the learning items.
@Composable
private fun DialogueFocusThread(
    items: List<LearningItem>,
    currentIndex: Int,
    learningSettings: LocalLearningSettings,
    showTranslation: Boolean,
    onSelect: (Int) -> Unit
) {
    // The scrolling thread of all dialogue lines, with the current line highlighted. It scrolls on
    // its own to keep the current line in view.
    val dark = isSystemInDarkTheme()
    // The list state is remembered so the scroll position survives recomposition and the effect
    // below can drive it.
    val lazyListState = rememberLazyListState()
    // Re-runs each time the index changes, by button, auto-play or a bubble tap. The range check
    // skips the scroll for an index outside the list, such as 0 on an empty thread.
    LaunchedEffect(currentIndex) {
        if (currentIndex in items.indices) {
            lazyListState.animateScrollToItem(currentIndex)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "对话上下文",
            color = YueTheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(14.dp))
        // The thread fills the space below its label inside the focus card and scrolls on its own.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The bubbles are added through the LazyListScope extension below, with the current
            // index, theme flag and translation toggle passed through.
            dialogueFocusThreadContent(items, currentIndex, dark, onSelect, learningSettings, showTranslation)
        }
    }
}

// Dialogue lines as alternating chat bubbles; tapping a bubble selects that line.
private fun LazyListScope.dialogueFocusThreadContent(
    items: List<LearningItem>,
    currentIndex: Int,
    isDark: Boolean,
    onSelect: (Int) -> Unit,
    learningSettings: LocalLearningSettings,
    showTranslation: Boolean
) {
    // Items are addressed by position with no stable keys, so index i always matches focusItems[i]
    // and the highlight matches currentIndex.
    items(items.size) { index ->
        val item = items[index]
        // Exactly one bubble is highlighted, the one at currentIndex. With an empty list there are
        // no bubbles.
        val selected = index == currentIndex
        // Even positions align to the start and odd ones to the end, so consecutive lines
        // alternate sides. Index 3 sits on the right.
        val alignEnd = index % 2 == 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The selected bubble gets a highlight background and a 1.5dp border in the primary
            // colour. clickable comes before padding, so the whole bubble selects the line.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        if (isDark) {
                            if (selected) Color(0xFF253229) else Color(0xFF26272A)
                        } else {
                            if (selected) Color(0xFFDDFBEA) else Color(0xFFF7F8FA)
                        }
                    )
                    .border(
                        1.5.dp,
                        if (selected) YueTheme.primary else if (isDark) YueTheme.border else Color(0x11000000),
                        RoundedCornerShape(18.dp)
                    )
                    .clickable { onSelect(index) }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // A blank or missing note shows the shared fallback speaker label.
                val speaker = item.note?.takeIf { it.isNotBlank() } ?: "角色"
                Text(speaker, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Black)
                Text(item.primaryText, color = YueTheme.text, fontSize = 17.sp, fontWeight = FontWeight.Black)
                // The pronunciation is formatted per the settings and left out when blank.
                val shownPronunciation = displayedPronunciation(item.pronunciation, learningSettings)
                if (shownPronunciation.isNotBlank()) {
                    Text(shownPronunciation, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // The translation line follows the header toggle and is hidden for every bubble
                // when it is off.
                if (showTranslation) {
                    Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 12.sp)
                }
            }
        }
    }
}

// Content of a conversation line card: speaker avatar, speaker name, text bubble and favorite mark.
@Composable
private fun conversationLineCardContent(
    item: LearningItem,
    speaker: String,
    pronunciation: String,
    isFavorite: Boolean,
    isDark: Boolean
) {
    // One shape with a small top-start corner serves for both clip and border, so the outline
    // matches the clipped background.
    val bubbleShape =
        RoundedCornerShape(topStart = 4.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 18.dp)

    // The layout has a circular avatar, then the speaker name over a text bubble, then a trailing
    // favourite star.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The avatar is a 34dp circle with a 16% tint of the primary colour behind the
            // speaker's first character.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(YueTheme.primary.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty speaker gives "", which leaves the avatar blank. The caller
                // decides whether a fallback name is passed in.
                Text(
                    text = speaker.take(1),
                    color = YueTheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = speaker,
                    color = YueTheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )

                // The bubble has a clipped background and a matching border, with 14dp inner
                // padding. Its colour is a fixed value chosen by dark mode.
                Column(
                    modifier = Modifier
                        .clip(bubbleShape)
                        .background(if (isDark) Color(0xFF26272B) else Color.White.copy(alpha = 0.92f))
                        .border(
                            1.dp,
                            if (isDark) YueTheme.border else Color(0x11000000),
                            bubbleShape
                        )
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.primaryText,
                        color = YueTheme.text,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Black
                    )

                    // The pronunciation row is left out when the text passed in is blank.
                    if (pronunciation.isNotBlank()) {
                        Text(
                            text = pronunciation,
                            color = YueTheme.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Text(
                        text = item.secondaryText,
                        color = YueTheme.mutedText,
                        fontSize = 13.sp
                    )
                }
            }

            // A filled or hollow star shows the favourite flag, tinted with the accent only when
            // set.
            Text(
                text = if (isFavorite) "★" else "☆",
                color = if (isFavorite) Color(0xFFFF8C35) else YueTheme.mutedText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
