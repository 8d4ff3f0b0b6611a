/*
 * Renders the poetry section in Compose: a library of packs, one pack's list of works, and one
 * work's detail with line-by-line playback and voice practice. PoetryPackDetail holds the selected
 * work, keyed to the pack id, and shows either its work list or PoetryWorkDetail, whose back
 * action clears that selection. Messages, practice flags and settings arrive as parameters, and
 * every tap leaves through a callback, so the only state these functions keep themselves is the
 * selected work. Per-line display splits the item's note and annotation into lines and pairs them
 * by their original line index.
 */
package com.elnoto.yueliuli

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.LearningAudio
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.ui.components.UnifiedVoicePracticeControl

/**
 * Shows every pack as a tappable card under a header row. The tapped pack goes to onPackClick, and
 * the back pill goes to onBack.
 */
@Composable
fun PoetryLibraryScreen(packs: List<LearningPack>, onBack: () -> Unit, onPackClick: (LearningPack) -> Unit) {
    val copy = LocalAppCopy.current
    val bg = if (isSystemInDarkTheme()) Color(0xFF1C1C1E) else Color(0xFFF8F4EC)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)
    ) {
        // The two weighted spacers share the free width equally. The padded spacer takes 76 dp (38
        // dp on each side) opposite the back pill, which affects where the centred title lands.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NavPill(copy.back, onBack)
                Spacer(modifier = Modifier.weight(1f))
                Text(copy.poetryTitle, color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.padding(38.dp))
            }
        }
        // sortedBy is stable, so packs with equal sortOrder keep their input order. Pack ids must
        // be unique, because LazyColumn rejects duplicate keys.
        items(packs.sortedBy { it.sortOrder }, key = { it.id }) { pack ->
            PoetryCategoryCard(pack, copy.language.isEnglish) { onPackClick(pack) }
        }
    }
}

/**
 * Acts as the pack screen and also the host for a single work. Every parameter except
 * onItemViewed, which it also calls on a row tap, passes straight through to PoetryWorkDetail.
 */
@Composable
fun PoetryPackDetail(pack: LearningPack, onBack: () -> Unit, learnedItems: Set<String>, favoriteItems: Set<String>, learningSettings: LocalLearningSettings, playbackMessage: String?, practiceMessage: String?, isPracticeListening: Boolean, isPracticeScoring: Boolean, reminderMessage: String?, onPlayItem: (LearningItem) -> Unit, onPlayAudio: (LearningAudio) -> Unit, onToggleLearned: (LearningItem, Boolean) -> Unit, onToggleFavorite: (LearningItem, Boolean) -> Unit, onItemViewed: (LearningItem) -> Unit, onStartPractice: (LearningItem) -> Unit) {
    // Keyed on pack.id, so opening a different pack starts with no work selected instead of
    // carrying over the old selection.
    var selectedWork by remember(pack.id) { mutableStateOf<LearningItem?>(null) }
    // The delegated var is copied into a local val so the null check below can smart-cast it.
    val currentWork = selectedWork
    if (currentWork != null) {
        PoetryWorkDetail(
            pack = pack,
            item = currentWork,
            onBack = { selectedWork = null },
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isPracticeListening = isPracticeListening,
            isPracticeScoring = isPracticeScoring,
            reminderMessage = reminderMessage,
            onPlayItem = onPlayItem,
            onPlayAudio = onPlayAudio,
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onItemViewed = onItemViewed,
            onStartPractice = onStartPractice
        )
        // Returning here means the work list is never built while a work is open. Clearing
        // selectedWork brings the list back.
        return
    }

    val copy = LocalAppCopy.current
    val bg = if (isSystemInDarkTheme()) Color(0xFF1C1C1E) else Color(0xFFF8F4EC)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NavPill(copy.back, onBack)
                Spacer(modifier = Modifier.weight(1f))
                Text(pack.title, color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.padding(38.dp))
            }
        }
        item {
            // Null parts are skipped. For example, subtitle "S" with description "D" gives "S ·
            // D", subtitle only gives "S", and both null gives an empty line.
            Text(listOfNotNull(pack.subtitle, pack.description).joinToString(" · "), color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The messages appear in a fixed order (playback, practice, reminder), and null ones
            // take no space.
            listOfNotNull(playbackMessage, practiceMessage, reminderMessage).forEach { message ->
                Text(message, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFC77D4B), fontSize = 12.sp)
            }
        }
        items(pack.items, key = { it.id }) { item ->
            PoetryWorkRow(item) {
                selectedWork = item
                // Selecting the work switches this composable to the detail branch on the next
                // composition, and the view is reported at tap time.
                onItemViewed(item)
            }
        }
    }
}

/**
 * Builds one pack card with a round badge, the title, an optional subtitle, the work count and a
 * chevron. Tapping anywhere on the card calls onClick.
 */
@Composable
private fun PoetryCategoryCard(pack: LearningPack, english: Boolean, onClick: () -> Unit) {
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        radius = 22,
        brush = Brush.linearGradient(if (isSystemInDarkTheme()) listOf(Color(0xFF2E2924), Color(0xFF2B2722)) else listOf(Color(0xFFFFFCF7), Color(0xFFF8EBDD))),
        borderColor = if (isSystemInDarkTheme()) YueTheme.border else Color(0x1FC77D4B)
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (isSystemInDarkTheme()) 0.14f else 0.8f))
                    .border(1.dp, if (isSystemInDarkTheme()) YueTheme.border else Color(0x18C77D4B), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("诗", color = Color(0xFFC77D4B), fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(pack.title, color = YueTheme.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // A subtitle that is null or only whitespace shows nothing, not an empty line.
                pack.subtitle?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = YueTheme.mutedText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                // The count is the size of pack.items. For example, 3 items read "3 works" when
                // english is true, and the Chinese suffix is used otherwise.
                Text("${pack.items.size}${if (english) " works" else " 首作品"}", color = Color(0xFFC77D4B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Text("›", color = Color(0xFFC77D4B), fontSize = 24.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Builds one row in the work list with the title, the pronunciation if present, and a short
 * summary line.
 */
@Composable
private fun PoetryWorkRow(item: LearningItem, onClick: () -> Unit) {
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        radius = 22,
        brush = Brush.linearGradient(if (isSystemInDarkTheme()) listOf(Color(0xFF2B2824), Color(0xFF2F2A25)) else listOf(Color(0xFFFFFCF7), Color(0xFFFFF9F0))),
        borderColor = if (isSystemInDarkTheme()) YueTheme.border else Color(0x1FC77D4B)
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(item.primaryText, color = YueTheme.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
                if (item.pronunciation.isNotBlank()) {
                    Text(item.pronunciation, color = YueTheme.mutedText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                // The summary is the note's first line when that line is not blank, and
                // secondaryText otherwise. For example, note "\nB" has an empty first line, so
                // secondaryText is shown. The summary is capped at two lines.
                Text(item.note?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() } ?: item.secondaryText, color = YueTheme.mutedText, fontSize = 12.sp, maxLines = 2)
            }
            Text("›", color = Color(0xFFC77D4B), fontSize = 24.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Full page for one work: a header, the title card, annotated lines, a translation-style secondary
 * text, status messages, a whole-item play button and the practice control.
 */
@Composable
private fun PoetryWorkDetail(
    pack: LearningPack,
    item: LearningItem,
    onBack: () -> Unit,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String?,
    practiceMessage: String?,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    reminderMessage: String?,
    onPlayItem: (LearningItem) -> Unit,
    onPlayAudio: (LearningAudio) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit
) {
    val copy = LocalAppCopy.current
    val bg = if (isSystemInDarkTheme()) Color(0xFF1C1C1E) else Color(0xFFF8F4EC)
    // Keyed on pack.id and item.id, so onItemViewed runs once when the work opens or changes, not
    // on every recomposition.
    LaunchedEffect(pack.id, item.id) { onItemViewed(item) }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NavPill(copy.back, onBack)
                Spacer(modifier = Modifier.weight(1f))
                Text(pack.title, color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.padding(38.dp))
            }
        }
        item {
            AppCard(
                modifier = Modifier.fillMaxWidth(),
                radius = 28,
                brush = Brush.linearGradient(if (isSystemInDarkTheme()) listOf(Color(0xFF2B2824), Color(0xFF2F2A25)) else listOf(Color(0xFFFFFCF7), Color(0xFFFFF8EC))),
                borderColor = if (isSystemInDarkTheme()) YueTheme.border else Color(0x1FC77D4B)
            ) {
                Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 26.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(item.primaryText, color = YueTheme.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
                        if (item.pronunciation.isNotBlank()) {
                            Text(item.pronunciation, color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    // A line tap plays the matching entry in lineAudios. If lineAudios is null or
                    // has no entry at that index, the whole item plays instead. For example, with
                    // two line audios, tapping the line at index 3 calls onPlayItem.
                    PoetryAnnotatedLines(item, learningSettings) { index ->
                        item.lineAudios?.getOrNull(index)?.let(onPlayAudio) ?: onPlayItem(item)
                    }
                    Text(item.secondaryText, color = YueTheme.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    listOfNotNull(playbackMessage, practiceMessage, reminderMessage).forEach { message ->
                        Text(message, color = Color(0xFFC77D4B), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The play button always sends the whole item, and line taps may send a
                        // per-line audio instead. Only the whole item's playback writes the
                        // playback message shown above.
                        SymbolActionPill("▶", enabled = true, selected = true, modifier = Modifier.fillMaxWidth()) { onPlayItem(item) }
                    }
                    // The listening and scoring flags come only from the caller. A tap just asks
                    // the caller to start practice for this item.
                    UnifiedVoicePracticeControl(
                        isListening = isPracticeListening,
                        isScoring = isPracticeScoring,
                        onClick = { onStartPractice(item) }
                    )
                }
            }
        }
    }
}

/**
 * Draws the note's non-blank lines, each with a play button. When showJyutping is on, each line
 * also gets its annotation line, reduced to pronunciations.
 */
@Composable
private fun PoetryAnnotatedLines(item: LearningItem, learningSettings: LocalLearningSettings, onPlayLine: (Int) -> Unit) {
    // Blank note lines are dropped, but each kept line keeps its index in the note, so it matches
    // its annotation line and lineAudios entry. For example, note "A\n\nB" shows A and B, and B
    // reads annotations[2] and plays lineAudios[2].
    val lines = item.note?.lines().orEmpty().withIndex().filter { it.value.isNotBlank() }
    // Annotation lines are not filtered, so they keep the same indices as the raw note lines they
    // match.
    val annotations = item.annotation?.lines().orEmpty()
    // A null note, or one that is empty or all blank, hides the whole panel.
    if (lines.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(if (isSystemInDarkTheme()) Color(0xFF272421) else Color(0xFFFFFAF3))
            .border(1.dp, if (isSystemInDarkTheme()) YueTheme.border else Color(0x1FC77D4B), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("逐行朗读", color = Color(0xFFC77D4B), fontSize = 13.sp, fontWeight = FontWeight.Black)
        lines.forEach { (index, line) ->
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(line, color = YueTheme.text, fontSize = 20.sp, fontWeight = FontWeight.Black, lineHeight = 29.sp)
                    // An annotation list shorter than the note gives an empty string for the
                    // missing lines, and no annotation text is drawn for them.
                    val annotation = annotations.getOrNull(index).orEmpty()
                    // With showJyutping off, annotations are not parsed at all.
                    if (learningSettings.showJyutping) {
                        val displayedAnnotation = displayedPoetryAnnotation(annotation, learningSettings)
                        if (displayedAnnotation.isNotBlank()) {
                            Text(displayedAnnotation, color = YueTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
                        }
                    }
                }
                Text(
                    text = "▶",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = if (isSystemInDarkTheme()) 0.16f else 0.82f))
                        .clickable { onPlayLine(index) }
                        .padding(8.dp),
                    color = Color(0xFFC77D4B),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

// Annotation tokens are space separated "text/pronunciation" pairs; only the pronunciation part is shown.
private fun displayedPoetryAnnotation(annotation: String, learningSettings: LocalLearningSettings): String =
    annotation.split(" ").mapNotNull { token ->
        val parts = token.split("/", limit = 2)
        // With limit 2, everything after the first slash is kept, so "a/b/c" yields "b/c". A token
        // with no slash, or an empty token from doubled spaces, yields null and is dropped. For
        // example, "风/fung1 月" keeps only fung1, which then goes through displayedPronunciation.
        val jyutping = parts.getOrNull(1)
        if (jyutping.isNullOrBlank()) null else displayedPronunciation(jyutping, learningSettings)
    }.joinToString(" ")
