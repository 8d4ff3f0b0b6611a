/*
 * Renders two study libraries from fixed tables of pack ids: the basics path, which groups basics
 * packs into weekly topics and marks each pack and group by how many of its items are learned, and
 * the vocab flash library, which files vocab packs into sections and subsections. Learned state
 * arrives as a set of packId:itemId keys, learnedCount counts it per pack, and basicsNodeStatus
 * turns those counts into one of four statuses that mark draws as a symbol. Both screens reach
 * loaded packs only through their tables, so a pack id missing from a table never shows, and a
 * table id with no loaded pack is skipped.
 */
package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningPack

// Topic groups of the basics path, in learning order, over the shipped basics packs. A basics pack
// that no group lists does not show on the path.
private fun basicsTopicGroups(isEnglish: Boolean): List<BasicsTopicGroup> = listOf(
    BasicsTopicGroup(
        id = "sounds",
        title = if (isEnglish) "Sounds" else "发音",
        weekLabel = if (isEnglish) "Week 1" else "第 1 周",
        emoji = "🔤",
        color = Color(0xFF4A90E2),
        packIds = listOf("basics_tones", "basics_initials", "basics_finals"),
    ),
    BasicsTopicGroup(
        id = "numbers_time",
        title = if (isEnglish) "Numbers and time" else "数字与时间",
        weekLabel = if (isEnglish) "Week 2" else "第 2 周",
        emoji = "🕒",
        color = Color(0xFF00B894),
        packIds = listOf("basics_numbers_time"),
    ),
)

/**
 * Counts the pack's items whose packId:itemId key is in the learned set; e.g. pack basics_tones
 * with items t1, t2, t3 and learned keys basics_tones:t1 and basics_finals:t1 gives 1.
 */
private fun learnedCount(pack: LearningPack, learnedItems: Set<String>) = pack.items.count { "${pack.id}:${it.id}" in learnedItems }

// Completed when every item of the packs is learned, InProgress when some are, Available otherwise;
// Locked when none of the packs is loaded.
private fun basicsNodeStatus(packs: List<LearningPack>, learnedItems: Set<String>): BasicsNodeStatus {
    // Summed over all the given packs, so a group's status reflects its packs taken together.
    val learned = packs.sumOf { learnedCount(it, learnedItems) }
    // The empty check must come before the equality test: with no packs both sums are 0, which
    // would otherwise read as Completed. With 3 items, 3 learned is Completed, 1 is InProgress and
    // 0 is Available; a loaded pack with no items is Completed, since 0 equals 0.
    return when {
        packs.isEmpty() -> BasicsNodeStatus.Locked
        learned == packs.sumOf { it.items.size } -> BasicsNodeStatus.Completed
        learned > 0 -> BasicsNodeStatus.InProgress
        else -> BasicsNodeStatus.Available
    }
}

/**
 * One symbol per status, used both in a group heading and inside each node's circle.
 */
private fun BasicsNodeStatus.mark() = when (this) {
    BasicsNodeStatus.Locked -> "🔒"
    BasicsNodeStatus.Available -> "○"
    BasicsNodeStatus.InProgress -> "◐"
    BasicsNodeStatus.Completed -> "✓"
}

/**
 * The basics learning path: each topic group with its packs as nodes marked by their progress; a
 * node opens the pack.
 */
@Composable
fun BasicsPathScreen(
    packs: List<LearningPack>,
    learnedItems: Set<String>,
    onBack: () -> Unit,
    onPackClick: (LearningPack) -> Unit,
) {
    val copy = LocalAppCopy.current
    // Each group is paired with its loaded packs in the group's listed order; ids not found among
    // packs are dropped, so a group with none loaded still gets its card but shows Locked.
    val groups = basicsTopicGroups(copy.language.isEnglish).map { group ->
        group to group.packIds.mapNotNull { id -> packs.find { it.id == id } }
    }
    // All packs on the path across groups, for the header's completed count.
    val pathPacks = groups.flatMap { it.second }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(YueTheme.studyPageBackground()).statusBarsPadding(),
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            NavPill(copy.back, onBack)
            Spacer(Modifier.height(14.dp))
            Text(copy.learningPath, color = YueTheme.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(copy.basicsPathSubtitle, color = YueTheme.mutedText, fontSize = 14.sp)
            // Counts each pack on its own, so the header shows finished lessons, e.g. 2 of 4, not
            // items.
            val completed = pathPacks.count { basicsNodeStatus(listOf(it), learnedItems) == BasicsNodeStatus.Completed }
            Text(copy.completedLessons(completed, pathPacks.size), color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        // One keyed card per group; group ids must stay distinct because LazyColumn keys must be
        // unique.
        groups.forEach { (group, groupPacks) ->
            item(key = group.id) {
                AppCard(Modifier.fillMaxWidth(), radius = 20) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("${group.emoji} ${group.weekLabel}", color = group.color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // The heading's mark and counts cover the whole group, e.g. 5 learned of
                        // 30 items across three packs.
                        Text(
                            "${basicsNodeStatus(groupPacks, learnedItems).mark()} " + copy.topicCompleted(
                                group.title,
                                groupPacks.sumOf { learnedCount(it, learnedItems) },
                                groupPacks.sumOf { it.items.size },
                            ),
                            color = YueTheme.text,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black,
                        )
                        // Each node gets the status and count of its own pack, so one group can
                        // mix finished and untouched lessons.
                        groupPacks.forEach { pack ->
                            BasicsPathNode(pack, basicsNodeStatus(listOf(pack), learnedItems), learnedCount(pack, learnedItems), group.color) {
                                onPackClick(pack)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BasicsPathNode(pack: LearningPack, status: BasicsNodeStatus, learned: Int, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle is filled with the group color only for a completed pack, with a white mark;
        // otherwise it shows a 15% tint behind a colored mark.
        val done = status == BasicsNodeStatus.Completed
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(if (done) color else color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(status.mark(), color = if (done) Color.White else color, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
        Column(Modifier.weight(1f)) {
            Text(pack.title, color = YueTheme.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The description is optional and kept to one line.
            pack.description?.let { Text(it, color = YueTheme.mutedText, fontSize = 12.sp, maxLines = 1) }
        }
        // Learned out of total items in this pack only.
        Text("$learned/${pack.items.size}", color = color, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}

// Sections and subsections of the vocab flash library.
private val vocabSectionSeeds = listOf(
    VocabSectionSeed(
        key = "eat",
        title = "食",
        titleEn = "Eat",
        subtitle = "食嘢饮嘢",
        subtitleEn = "Food and drink",
        emoji = "🍜",
        subsections = listOf(VocabSubsectionSeed("dining", "饮食", "Dining", "茶餐厅同饮茶", "Diners and dim sum")),
    ),
    VocabSectionSeed(
        key = "go",
        title = "行",
        titleEn = "Get around",
        subtitle = "出街搭车",
        subtitleEn = "Out and about",
        emoji = "🚇",
        subsections = listOf(VocabSubsectionSeed("rides", "搭车", "Rides", "地铁巴士的士", "MTR, bus and taxi")),
    ),
)

// Where each shipped vocab pack sits; a pack not listed here does not show in the library.
private val vocabAssignments = mapOf(
    "vocab_food" to VocabAssignment("eat", "dining", 0),
    "vocab_transport" to VocabAssignment("go", "rides", 0),
)

/**
 * Builds the display model from the seed tables: titles and subtitles in the requested language,
 * and each subsection's packs as those whose assignment names this section and subsection, sorted
 * by the assignment's order. getValue cannot fail here because the filter keeps only pack ids
 * present in vocabAssignments. A section keeps its heading even when none of its packs is loaded.
 */
private fun vocabSections(packs: List<LearningPack>, isEnglish: Boolean): List<VocabSectionUi> = vocabSectionSeeds.map { section ->
    VocabSectionUi(
        key = section.key,
        title = if (isEnglish) section.titleEn else section.title,
        subtitle = if (isEnglish) section.subtitleEn else section.subtitle,
        emoji = section.emoji,
        subsections = section.subsections.map { sub ->
            VocabSubsectionUi(
                key = sub.key,
                title = if (isEnglish) sub.titleEn else sub.title,
                subtitle = if (isEnglish) sub.subtitleEn else sub.subtitle,
                packs = packs
                    .filter { vocabAssignments[it.id]?.let { a -> a.sectionKey == section.key && a.subsectionKey == sub.key } == true }
                    .sortedBy { vocabAssignments.getValue(it.id).order },
            )
        },
    )
}

/**
 * The vocab flash library: sections in the display language, each with its subsections' packs; a
 * pack opens it.
 */
@Composable
fun VocabLibraryScreen(
    packs: List<LearningPack>,
    learnedItems: Set<String>,
    onBack: () -> Unit,
    onPackClick: (LearningPack) -> Unit,
) {
    val copy = LocalAppCopy.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(YueTheme.studyPageBackground()).statusBarsPadding(),
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header scrolls with the list as its first item.
        item {
            NavPill(copy.back, onBack)
            Spacer(Modifier.height(14.dp))
            Text(copy.vocabTitle, color = YueTheme.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(copy.vocabSubtitle, color = YueTheme.mutedText, fontSize = 14.sp)
        }
        // Sections, subsections and packs are flattened into separate LazyColumn items keyed
        // section.key, section.key/sub.key and pack.id, so these keys must not collide; each pack
        // appears once because its id maps to one subsection.
        vocabSections(packs, copy.language.isEnglish).forEach { section ->
            item(key = section.key) {
                Text("${section.emoji} ${section.title}", color = YueTheme.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text(section.subtitle, color = YueTheme.mutedText, fontSize = 13.sp)
            }
            section.subsections.forEach { sub ->
                item(key = "${section.key}/${sub.key}") {
                    Text("${sub.title} · ${sub.subtitle}", color = YueTheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // Each pack card shows progress from the learned set and opens the pack when
                // tapped.
                sub.packs.forEach { pack ->
                    item(key = pack.id) { ProgressPackCard(pack, learnedItems) { onPackClick(pack) } }
                }
            }
        }
    }
}
