/*
 * Shared Compose building blocks for the app's screens: a section header, a learning-pack card
 * with a progress bar, an empty-history card, the bottom tab bar, and several pill-shaped buttons.
 * Most of them draw on AppCard or a rounded Box, with colours from YueTheme and labels from
 * LocalAppCopy or the caller. None of them call remember, so the selected tab, learned and
 * favourite flags, and enabled states all come from the caller as parameters. User actions go back
 * out only through the onClick-style lambdas.
 */
package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningPack

/**
 * Draws a bold title on the left and, when action is non-null, a rounded chip with a trailing "›"
 * pushed to the right edge; a null action leaves only the title. This composable attaches no click
 * handler to the chip.
 */
@Composable
fun SectionTitle(title: String, action: String?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = YueTheme.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The weighted Spacer takes all leftover width in the Row, which is what places the action
        // chip at the far end.
        Spacer(Modifier.weight(1f))
        if (action != null) {
            // A 999.dp corner radius is larger than any half-height this chip can have, so the
            // ends render as full semicircles (a pill shape).
            Text(
                text = "$action ›",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(YueTheme.surface)
                    .border(1.dp, YueTheme.border, RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = YueTheme.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws a clickable card for one pack showing its title, item and audio counts, and a progress
 * bar. Progress is the larger of the learned-item count and the one-based viewed position, taken
 * as a fraction of pack.items.size.
 */
@Composable
fun ProgressPackCard(pack: LearningPack, learnedItems: Set<String>, progressIndex: Int? = null, onClick: () -> Unit) {
    // learnedItems holds keys of the form "packId:itemId", so an item id that is reused in another
    // pack is counted separately for each pack.
    val learnedCount = pack.items.count { learnedItems.contains("${pack.id}:${it.id}") }
    // progressIndex is a zero-based position, so one is added and the result is clamped to the
    // item count. For a 10-item pack, 5 gives 6, 20 gives 10, -5 gives 0, and null gives 0.
    val viewedCount = progressIndex?.let { (it + 1).coerceIn(0, pack.items.size) } ?: 0
    // Progress follows whichever is further: learned items or the last viewed position.
    val progressCount = maxOf(learnedCount, viewedCount)
    // The empty-pack guard avoids 0f / 0, which would be NaN. For example, 10 items with 3 learned
    // and progressIndex 5 gives max(3, 6) / 10 = 0.6.
    val progress = if (pack.items.isEmpty()) 0f else progressCount.toFloat() / pack.items.size

    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(pack.title, color = YueTheme.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // listOfNotNull drops a null subtitle, so the line reads either "subtitle · 12 条 ·
                // 5 条音频" or just "12 条 · 5 条音频". Only items whose audio url is non-null count
                // toward the second figure.
                Text(
                    listOfNotNull(
                        pack.subtitle,
                        "${pack.items.size} 条",
                        "${pack.items.count { it.audio?.url != null }} 条音频",
                    ).joinToString(" · "),
                    color = YueTheme.mutedText,
                    fontSize = 13.sp,
                )
                // The lambda form of progress lets the indicator read the value when it draws
                // rather than when this card is composed.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(999.dp)),
                    color = YueTheme.primary,
                    trackColor = Color(0xFFE5E7EB),
                )
            }
            // The circled play glyph is decorative and has no handler of its own. Taps anywhere on
            // the card reach onClick through the clickable modifier passed to AppCard.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFEEF1F4))
                    .border(1.dp, YueTheme.text, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("▶", color = YueTheme.text, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Placeholder card for when there is nothing to show. Both text lines come from LocalAppCopy, so
 * they follow the current app language, and muted alphas fade the icon and hint.
 */
@Composable
fun EmptyLearningCard() {
    val copy = LocalAppCopy.current
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("↻", color = YueTheme.mutedText.copy(alpha = 0.45f), fontSize = 44.sp)
            Text(copy.noLearningHistory, color = YueTheme.mutedText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(copy.emptyLearningHint, color = YueTheme.mutedText.copy(alpha = 0.75f), fontSize = 14.sp)
        }
    }
}

/**
 * Three equal-width tabs on a translucent rounded bar. The selected tab is held by the caller.
 * Tapping a pill reports that tab through onTabSelected, including when it is already selected.
 */
@Composable
fun YueBottomTabBar(
    selectedTab: HomeTab,
    onTabSelected: (HomeTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val copy = LocalAppCopy.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(YueTheme.surface.copy(alpha = 0.92f))
            .border(1.dp, YueTheme.border, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TabPill(copy.studyTab, "📚", selectedTab == HomeTab.Study, Modifier.weight(1f)) { onTabSelected(HomeTab.Study) }
        TabPill(copy.translationTab, "💬", selectedTab == HomeTab.Translation, Modifier.weight(1f)) { onTabSelected(HomeTab.Translation) }
        TabPill(copy.profileTab, "👤", selectedTab == HomeTab.Profile, Modifier.weight(1f)) { onTabSelected(HomeTab.Profile) }
    }
}

/**
 * An unselected pill shows only its emoji on the plain surface with a border in the theme text
 * colour. A selected pill gets a faint primary tint and border and also shows its title.
 */
@Composable
fun TabPill(
    title: String,
    emoji: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) YueTheme.primary.copy(alpha = 0.12f) else YueTheme.surface)
            .border(1.dp, if (selected) YueTheme.primary.copy(alpha = 0.35f) else YueTheme.text, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 18.sp)
        // Because the title appears only when selected, the pill's content width changes with
        // selection. Its outer width stays fixed by the weight modifier the tab bar passes in.
        if (selected) {
            Spacer(Modifier.width(7.dp))
            Text(title, color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Rounded navigation button at least 96 by 48 dp. Each null colour argument falls back to a
 * default, so callers override only the colours they need.
 */
@Composable
fun NavPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color? = null,
    backgroundColor: Color? = null,
    borderColor: Color? = null,
) {
    val resolvedTextColor = textColor ?: YueTheme.text
    // The default background depends on the system dark-theme setting rather than on YueTheme:
    // white at 0.18 alpha in dark mode and 0.88 in light mode.
    val resolvedBackgroundColor = backgroundColor ?: Color.White.copy(alpha = if (isSystemInDarkTheme()) 0.18f else 0.88f)
    val resolvedBorderColor = borderColor ?: YueTheme.border
    Box(
        modifier
            .widthIn(min = 96.dp)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(resolvedBackgroundColor)
            .border(1.dp, resolvedBorderColor, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = resolvedTextColor, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * Common card surface. radius is an Int that is converted to dp, and content is drawn inside a Box
 * that clips it to the same rounded shape.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    radius: Int = 16,
    brush: Brush? = null,
    borderColor: Color = YueTheme.border,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(radius.dp)
    // A null brush is replaced by a gradient whose two stops are both the surface colour. This
    // gives a flat fill while background always receives a Brush.
    val resolvedBrush = brush ?: Brush.linearGradient(listOf(YueTheme.surface, YueTheme.surface))
    // Modifier order matters: the shadow comes before clip so it is drawn outside the clipped
    // area, and the border comes after background so it paints over the fill.
    Box(
        modifier = modifier
            .shadow(8.dp, shape)
            .clip(shape)
            .background(resolvedBrush)
            .border(1.dp, borderColor, shape),
    ) {
        content()
    }
}

/**
 * Three large translucent circles anchored to the top corners and the bottom centre of a full-size
 * Box. The early return draws nothing at all while the system is in dark theme.
 */
@Composable
fun DreamyDecorations() {
    if (isSystemInDarkTheme()) return
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .size(400.dp)
                .align(Alignment.TopStart)
                .background(YueTheme.rose.copy(alpha = 0.18f), CircleShape),
        )
        Box(
            Modifier
                .size(320.dp)
                .align(Alignment.TopEnd)
                .background(YueTheme.lavender.copy(alpha = 0.22f), CircleShape),
        )
        Box(
            Modifier
                .size(300.dp)
                .align(Alignment.BottomCenter)
                .background(YueTheme.mint.copy(alpha = 0.16f), CircleShape),
        )
    }
}

/**
 * Text pill with fixed black-and-white colours instead of theme colours. When disabled,
 * clickable(enabled = false) ignores taps, and lower alphas fade both the fill and the text.
 */
@Composable
fun VocabControlPill(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = if (enabled) 0.82f else 0.48f))
            .border(1.dp, Color(0x14000000), RoundedCornerShape(999.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 17.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) Color(0xCC000000) else Color(0x55000000),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Same styling as VocabControlPill, but it shows an arrow chosen from direction: Previous gives
 * "←" and Next gives "→". It uses slightly wider padding and a heavier, larger glyph.
 */
@Composable
fun DirectionArrowPill(
    direction: ArrowDirection,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val symbol = when (direction) {
        ArrowDirection.Previous -> "←"
        ArrowDirection.Next -> "→"
    }
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = if (enabled) 0.82f else 0.48f))
            .border(1.dp, Color(0x14000000), RoundedCornerShape(999.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            symbol,
            color = if (enabled) Color(0xCC000000) else Color(0x55000000),
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Symbol pill with three looks. Selected gives a solid orange fill with white text and a
 * transparent border, enabled gives near-opaque white, and otherwise it is faded white.
 */
@Composable
fun SymbolActionPill(
    symbol: String,
    enabled: Boolean,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(
                when {
                    // selected is checked first, so a pill that is selected but disabled still
                    // shows the orange fill even though taps are ignored.
                    selected -> Color(0xFFFF8C35)
                    enabled -> Color.White.copy(alpha = 0.82f)
                    else -> Color.White.copy(alpha = 0.42f)
                },
            )
            .border(1.dp, if (selected) Color.Transparent else Color(0x14000000), RoundedCornerShape(999.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            symbol,
            color = if (selected) Color.White else Color(0xDD000000),
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

// The learned and favourite pills of a focused item; each label follows its item's state.
@Composable
fun LearnedFavoritePills(isLearned: Boolean, isFavorite: Boolean, onToggleLearned: () -> Unit, onToggleFavorite: () -> Unit) {
    // Both pills take equal weight and are always enabled. Each tap only calls its toggle
    // callback, and the new state comes back through isLearned or isFavorite.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        VocabActionPill(if (isLearned) "取消已学" else "标记已学", selected = isLearned, enabled = true, modifier = Modifier.weight(1f), onClick = onToggleLearned)
        VocabActionPill(if (isFavorite) "已收藏" else "收藏", selected = isFavorite, enabled = true, modifier = Modifier.weight(1f), onClick = onToggleFavorite)
    }
}

/**
 * Word-label counterpart of SymbolActionPill with the same colour rules, where selected overrides
 * enabled. It uses smaller 14.sp bold text suited to short phrases instead of a single glyph.
 */
@Composable
fun VocabActionPill(text: String, selected: Boolean, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(
                when {
                    selected -> Color(0xFFFF8C35)
                    enabled -> Color.White.copy(alpha = 0.82f)
                    else -> Color.White.copy(alpha = 0.42f)
                },
            )
            .border(1.dp, if (selected) Color.Transparent else Color(0x14000000), RoundedCornerShape(999.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) Color.White else Color(0xDD000000),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
