/*
 * Builds the study tab as one scrolling column of four items in a fixed order: a daily quote card,
 * a streak card, the grid of learning-stage modules and the continue-learning list. The screen
 * holds no state of its own; every value arrives from the caller, and every tap is handed back
 * through a callback. Text comes from LocalAppCopy. Module gradients are defined as light colours
 * and darkened by adaptiveModuleGradient when the system is in dark theme. LearningModuleCard then
 * checks the brightness of the gradient's first stop to choose dark or theme-based text.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.ContentLoadResult
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.LearningStats
import com.elnoto.yueliuli.progress.LocalLearningSettings

/**
 * Entry point for the tab; the caller supplies precomputed counts, pack lists and progress, so
 * this function only arranges them and forwards clicks.
 */
@Composable
fun StudyTabScreen(
    result: ContentLoadResult,
    learnedItems: Set<String>,
    progressIndices: Map<String, Int>,
    hasStudiedToday: Boolean,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    stats: LearningStats,
    cardsCount: Int,
    vocabCount: Int,
    subscriptionMessage: String,
    continuePacks: List<LearningPack>,
    cardsPacks: List<LearningPack>,
    onBasicsClick: () -> Unit,
    onCardsLibraryClick: () -> Unit,
    onPhrasesLibraryClick: () -> Unit,
    onDialoguesLibraryClick: () -> Unit,
    onVocabLibraryClick: () -> Unit,
    onPoetryLibraryClick: () -> Unit,
    onPackClick: (LearningPack) -> Unit,
    onDailyQuotePlay: (String) -> Unit
) {
    // Read from the composition local, so every label on the screen changes with whatever copy the
    // surrounding provider supplies.
    val copy = LocalAppCopy.current
    // The outer padding stops the list 88dp above the bottom, and the content padding lets the
    // last item scroll a further 156dp above that edge.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 88.dp),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 156.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Items have no keys; their identity is their position, so changing the order of these
        // blocks changes which remembered state goes with which item.
        item {
            DailyQuoteCard(onPlay = onDailyQuotePlay)
        }

        item {
            // "Studied today" is true when an item was learned or a pack's progress was updated
            // today, by the store's day.
            StreakCard(stats = stats, hasStudiedToday = hasStudiedToday)
        }

        item {
            LearningStagesSection(
                cardsCount = cardsCount,
                vocabCount = vocabCount,
                onBasicsClick = onBasicsClick,
                onVocabClick = onVocabLibraryClick,
                onCardsClick = onCardsLibraryClick,
                onPhrasesClick = onPhrasesLibraryClick,
                onDialoguesClick = onDialoguesLibraryClick,
                onPoetryClick = onPoetryLibraryClick
            )
        }

        // Title, spacer and pack list sit in a single lazy item, so they scroll as one unit rather
        // than one pack at a time.
        item {
            SectionTitle(copy.continueLearning, copy.all)
            Spacer(Modifier.height(12.dp))
            // With an empty list, a placeholder card replaces the packs, but the section title is
            // still shown.
            if (continuePacks.isEmpty()) {
                EmptyLearningCard()
            } else {
                // A plain Column rather than nested lazy items, so every pack card in
                // continuePacks is composed at once when this item is visible.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A pack with no entry in progressIndices gets a null progressIndex, which
                    // ProgressPackCard must accept.
                    continuePacks.forEach { pack ->
                        ProgressPackCard(
                            pack = pack,
                            learnedItems = learnedItems,
                            progressIndex = progressIndices[pack.id],
                            onClick = { onPackClick(pack) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one fixed phrase with its romanization and a play action that passes the phrase text, not
 * the romanization, to onPlay.
 */
@Composable
private fun DailyQuoteCard(onPlay: (String) -> Unit) {
    val copy = LocalAppCopy.current
    // Epoch milliseconds divided by a day's length give a day count that changes at UTC midnight.
    // For example, day 20000 % 7 = 1 picks the second pair. The list is rebuilt on each
    // recomposition, but only the first value computed inside remember is used.
    val quotes = listOf(
        "早晨" to "zou2 san4",
        "唔该" to "m4 goi1",
        "冇问题" to "mou5 man6 tai4",
        "好犀利" to "hou2 sai1 lei6",
        "加油" to "gaa1 jau4",
        "辛苦晒" to "san1 fu2 saai3",
        "得闲饮茶" to "dak1 haan4 jam2 caa4"
    )
    // One quote per calendar day, picked once per composition
    val quote = remember { quotes[((System.currentTimeMillis() / 86_400_000L) % quotes.size).toInt()] }

    // Only the radius is set here; brush and border use AppCard's defaults, unlike StreakCard.
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        radius = 20
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Header row is left-aligned even though the parent column centres its children,
                // because the row fills the width.
                Text("✦", color = YueTheme.peach, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.width(8.dp))
                Text(copy.dailyQuote, color = YueTheme.text, fontWeight = FontWeight.Bold)
            }
            // The first element of the pair is the large headline; the second is shown in the pill
            // below.
            Text(
                quote.first,
                color = YueTheme.text,
                fontWeight = FontWeight.Black,
                fontSize = 36.sp
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 999dp corner radius is larger than half of any height this pill reaches, so
                // both ends are fully rounded.
                Text(
                    text = quote.second,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(YueTheme.primary.copy(alpha = 0.10f))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = YueTheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp
                )
                // Only this label is clickable; clip comes before clickable so the ripple follows
                // the pill, and padding comes after so the touch area includes it.
                Text(
                    text = if (copy.language.isEnglish) "Listen" else "播放",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(YueTheme.primary.copy(alpha = 0.12f))
                        .clickable { onPlay(quote.first) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = YueTheme.primary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * Switches its whole look on hasStudiedToday: gradient, border, badge alpha, icon, status line and
 * the check-in column all follow that one flag.
 */
@Composable
private fun StreakCard(stats: LearningStats, hasStudiedToday: Boolean) {
    val copy = LocalAppCopy.current
    val isDark = isSystemInDarkTheme()

    // When nothing was studied today, null is passed as the brush.
    val streakBackgroundBrush = when {
        !hasStudiedToday -> null
        isDark -> Brush.linearGradient(
            listOf(
                Color(0xFF1F2C2B),
                Color(0xFF1F2834)
            )
        )
        else -> Brush.linearGradient(
            listOf(
                Color(0xFFE8F5F3),
                Color(0xFFF0F9FF)
            )
        )
    }

    // This border colour is passed to AppCard through its borderColor parameter. Its alpha-tinted
    // green in light theme pairs with the pale gradient above.
    val streakBorderColor = when {
        hasStudiedToday && isDark -> Color(0xFF2F5A52)
        hasStudiedToday -> Color(0x5543E97B)
        else -> YueTheme.border
    }

    // Both theme-dependent values computed above are passed in here; the card's radius matches
    // DailyQuoteCard.
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        radius = 20,
        brush = streakBackgroundBrush,
        borderColor = streakBorderColor
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The same orange badge colour is used in both states; only its alpha changes, 0.18
            // when studied and 0.10 otherwise.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFFB347).copy(alpha = if (hasStudiedToday) 0.18f else 0.10f)),
                contentAlignment = Alignment.Center
            ) {
                Text(if (hasStudiedToday) "🔥" else "♨", fontSize = 26.sp)
            }

            // weight(1f) lets the text column take the space left after the badge and the optional
            // check column.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The learned count is shown whether or not anything was studied today; only
                    // the colours and messages depend on the flag.
                    Text(
                        text = stats.learnedCount.toString(),
                        color = YueTheme.text,
                        fontWeight = FontWeight.Bold,
                        fontSize = 32.sp
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        copy.learnedItems,
                        color = YueTheme.mutedText,
                        fontWeight = FontWeight.Medium,
                        fontSize = 15.sp
                    )
                }
                Text(
                    text = if (hasStudiedToday) copy.keepGoingToday else copy.notStudiedToday,
                    color = if (hasStudiedToday) Color(0xFF00A878) else YueTheme.mutedText,
                    fontSize = 13.sp
                )
            }

            // Without this column the Row simply ends after the weighted text column.
            if (hasStudiedToday) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "✓",
                        color = Color(0xFF00D2A0),
                        fontWeight = FontWeight.Black,
                        fontSize = 22.sp
                    )
                    Text(
                        copy.checkedInToday,
                        color = Color(0xFF00A878),
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}

/**
 * Lays out four stage blocks top to bottom. Only the memory layer shows counts, appended to its
 * subtitles as "subtitle · N unit".
 */
@Composable
private fun LearningStagesSection(
    cardsCount: Int,
    vocabCount: Int,
    onBasicsClick: () -> Unit,
    onVocabClick: () -> Unit,
    onCardsClick: () -> Unit,
    onPhrasesClick: () -> Unit,
    onDialoguesClick: () -> Unit,
    onPoetryClick: () -> Unit
) {
    val copy = LocalAppCopy.current
    // Read once here and passed to adaptiveModuleGradient, which is a plain function and cannot
    // query the theme itself.
    val isDark = isSystemInDarkTheme()
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        LearningStageBlock(
            title = copy.beginnerLayer,
            subtitle = copy.beginnerLayerSubtitle
        ) {
            LearningModuleCard(
                title = copy.basicsTitle,
                subtitle = copy.basicsSubtitle,
                emoji = "📘",
                gradient = adaptiveModuleGradient(listOf(Color(0xFFEEF2FF), Color(0xFFE9E7FF)), isDark),
                featured = true,
                onClick = onBasicsClick
            )
        }

        LearningStageBlock(
            title = copy.memoryLayer,
            subtitle = copy.memoryLayerSubtitle
        ) {
            // Each card takes weight(1f), so the two cards share the row width equally, less the
            // 12dp gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                LearningModuleCard(
                    title = copy.vocabTitle,
                    subtitle = "${copy.vocabSubtitle} · $vocabCount ${copy.packsUnit}",
                    emoji = "⚡",
                    gradient = adaptiveModuleGradient(listOf(Color(0xFFFFF4EA), Color(0xFFFFEBDD)), isDark),
                    modifier = Modifier.weight(1f),
                    onClick = onVocabClick
                )
                LearningModuleCard(
                    title = copy.cardsTitle,
                    subtitle = "${copy.cardsSubtitle} · $cardsCount ${copy.packsUnit}",
                    emoji = "🏷",
                    gradient = adaptiveModuleGradient(listOf(Color(0xFFFFF0F6), Color(0xFFFFE8F0)), isDark),
                    modifier = Modifier.weight(1f),
                    onClick = onCardsClick
                )
            }
        }

        LearningStageBlock(
            title = copy.applicationLayer,
            subtitle = copy.applicationLayerSubtitle
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Positional arguments map to title, subtitle, emoji, gradient and modifier;
                // onClick is named because the defaulted featured parameter sits between modifier
                // and it.
                LearningModuleCard(copy.phrasesTitle, copy.phrasesSubtitle, "💬", adaptiveModuleGradient(listOf(Color(0xFFECF7FF), Color(0xFFE6F7FC)), isDark), Modifier.weight(1f), onClick = onPhrasesClick)
                LearningModuleCard(copy.dialoguesTitle, copy.dialoguesSubtitle, "🗣", adaptiveModuleGradient(listOf(Color(0xFFEBFBF3), Color(0xFFE4F9F0)), isDark), Modifier.weight(1f), onClick = onDialoguesClick)
            }
        }

        LearningStageBlock(
            title = copy.immersionLayer,
            subtitle = copy.immersionLayerSubtitle
        ) {
            LearningModuleCard(
                title = copy.poetryTitle,
                subtitle = copy.poetrySubtitle,
                emoji = "💬",
                gradient = adaptiveModuleGradient(listOf(Color(0xFFFFF3E0), Color(0xFFF7E7D3)), isDark),
                featured = true,
                onClick = onPoetryClick
            )
        }
    }
}

/**
 * Puts a title and subtitle above caller-supplied content, with 12dp between the header and
 * content and 4dp between the two text lines.
 */
@Composable
private fun LearningStageBlock(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    val isDarkTheme = isSystemInDarkTheme()

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // In dark theme the text colour at reduced alpha is used instead of mutedText, at 0.84
            // for the title and 0.74 for the subtitle.
            Text(
                text = title,
                color = if (isDarkTheme) YueTheme.text.copy(alpha = 0.84f) else YueTheme.mutedText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = subtitle,
                color = if (isDarkTheme) YueTheme.text.copy(alpha = 0.74f) else YueTheme.mutedText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        content()
    }
}

/**
 * Draws a rounded gradient tile with an emoji badge at the top and title/subtitle at the bottom;
 * featured enlarges padding, badge, emoji and title.
 */
@Composable
private fun LearningModuleCard(
    title: String,
    subtitle: String,
    emoji: String,
    gradient: List<Color>,
    modifier: Modifier = Modifier,
    featured: Boolean = false,
    onClick: () -> Unit
) {
    val isDarkTheme = isSystemInDarkTheme()
    // Only the first gradient stop decides contrast. An empty gradient falls back to 0 in dark
    // theme and 1 in light theme.
    val backgroundLuminance = gradient.firstOrNull()?.luminance() ?: if (isDarkTheme) 0.0f else 1.0f
    // Light stops such as 0xFFEEF2FF are near full luminance, so they get the fixed dark slate
    // colours. Their dark-theme versions (about 0.39, 0.39, 0.43) have a luminance near 0.13, so
    // they get the theme text colour.
    val brightModuleSurface = backgroundLuminance > 0.55f
    val moduleTitleColor = if (brightModuleSurface) Color(0xFF0F172A) else YueTheme.text.copy(alpha = 0.97f)
    val moduleSubtitleColor = if (brightModuleSurface) Color(0xFF334155) else YueTheme.text.copy(alpha = 0.82f)
    // The border depends only on the theme, not on the gradient's brightness.
    val moduleBorderColor = if (isDarkTheme) {
        YueTheme.border.copy(alpha = 0.95f)
    } else {
        Color.White.copy(alpha = 0.65f)
    }

    // The caller's modifier comes first so a weight from a Row applies before fillMaxWidth.
    // Background and border share the 20dp shape, and clickable comes before padding so the whole
    // tile responds to taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (featured) 138.dp else 148.dp)
            .background(
                Brush.linearGradient(gradient),
                RoundedCornerShape(20.dp)
            )
            .border(1.dp, moduleBorderColor, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(if (featured) 20.dp else 16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .size(if (featured) 44.dp else 40.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = if (isDarkTheme) 0.14f else 0.72f)),
            contentAlignment = Alignment.Center
        ) {
            Text(emoji, fontSize = if (featured) 21.sp else 19.sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(
                title,
                color = moduleTitleColor,
                fontSize = if (featured) 22.sp else 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                subtitle,
                color = moduleSubtitleColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Returns the list unchanged in light theme. In dark theme each stop is darkened by scaling every
 * channel to 35% and adding a small floor, with blue raised slightly more.
 */
private fun adaptiveModuleGradient(light: List<Color>, isDarkTheme: Boolean): List<Color> {
    if (!isDarkTheme) return light
    return light.map { color ->
        val r = (color.red * 0.35f + 0.06f).coerceIn(0f, 1f)
        val g = (color.green * 0.35f + 0.06f).coerceIn(0f, 1f)
        val b = (color.blue * 0.35f + 0.08f).coerceIn(0f, 1f)
        // Built from three components only, so every darkened stop is fully opaque whatever the
        // input alpha was.
        Color(r, g, b)
    }
}
