/*
 * Builds the card-learning screens: a fixed table of series definitions is merged with loaded
 * packs into series, a two-column library grid lists those series, and a detail screen opens one
 * of them. The series detail and the pack detail each keep a nullable focused index in remembered
 * state. While that index is null they show a scrollable list; once it is set, an early return
 * shows a one-card focus view in place of the list. Learned and favorite flags are looked up in
 * string sets keyed "packId:itemId". The series detail also owns a speech recognizer whose
 * callbacks write shared practice state (message, recognizer state, active item, score), and that
 * state drives the focus card and the pronunciation result sheet. The pack detail does not hold
 * this state; its caller passes the same kind of values in as plain parameters.
 */
package com.elnoto.yueliuli

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.practice.AndroidSpeechPracticeRecognizer
import com.elnoto.yueliuli.practice.PracticeRecognizerState
import com.elnoto.yueliuli.practice.PronunciationScore
import com.elnoto.yueliuli.practice.PronunciationScorer
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.ui.components.PronunciationResultSheet
import com.elnoto.yueliuli.ui.components.UnifiedVoicePracticeControl

data class CardsFlowUi(
    val title: String,
    val description: String,
    val ratio: Float
)

data class CardsReviewBreakdownUi(
    val dueCount: Int,
    val failedCount: Int,
    val newCount: Int
)

/**
 * Carries failedCount both at the top level and inside breakdown; nothing in the shown code keeps
 * the two equal or derives one from the other.
 */
data class CardsReviewSummaryUi(
    val title: String,
    val detail: String,
    val totalCount: Int,
    val failedCount: Int,
    val breakdown: CardsReviewBreakdownUi
)

data class CardsStudyItemTagUi(
    val key: String,
    val label: String
)

/**
 * hint and note are nullable. Any blank-versus-null handling is left to whatever renders this
 * preview.
 */
data class CardsStudyItemPreviewUi(
    val id: String,
    val prompt: String,
    val answer: String,
    val hint: String?,
    val note: String?,
    val tags: List<CardsStudyItemTagUi>
)

data class CardsSeriesDefinitionUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val emoji: String,
    val gradient: List<Color>
)

data class CardsCollectedWordUi(
    val id: String,
    val word: String,
    val meaning: String,
    val note: String?,
    val tags: List<CardsStudyItemTagUi>
)

data class CardsWordCollectionUi(
    val title: String,
    val description: String,
    val words: List<CardsCollectedWordUi>
)

data class CardsShortSentenceUi(
    val id: String,
    val prompt: String,
    val answer: String,
    val hint: String?,
    val note: String?,
    val packTitle: String,
    val tags: List<CardsStudyItemTagUi>
)

/**
 * isEnabled, isCoreSeries and canEdit are independent flags; no combination of them is checked or
 * rejected here.
 */
data class CardsManagedPackUi(
    val id: String,
    val title: String,
    val description: String,
    val seriesTitle: String,
    val itemCount: Int,
    val isEnabled: Boolean,
    val isCoreSeries: Boolean,
    val canEdit: Boolean
)

/**
 * packCount, enabledPackCount and itemCount sit next to the packs list but are not computed from
 * it in this code, so a producer must keep them consistent itself.
 */
data class CardsManagedSeriesUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val emoji: String,
    val gradient: List<Color>,
    val packCount: Int,
    val enabledPackCount: Int,
    val itemCount: Int,
    val packs: List<CardsManagedPackUi>
)

/**
 * level is a plain Int and ratio a plain Float; the shown code sets no range for either.
 */
data class CardsFlowNodeUi(
    val id: String,
    val level: Int,
    val title: String,
    val description: String,
    val status: LearningPackProgressStatus,
    val ratio: Float,
    val detail: String
)

data class CardsFlowStageUi(
    val id: String,
    val title: String,
    val description: String,
    val nodes: List<CardsFlowNodeUi>
)

/**
 * The ratio and the counts are carried as given; nothing in this file checks that they agree
 * with the nodes or with each other.
 */
data class CardsFlowUnitUi(
    val packId: String,
    val title: String,
    val description: String,
    val status: LearningPackProgressStatus,
    val ratio: Float,
    val completedCount: Int,
    val activeLevel: Int,
    val totalCount: Int,
    val stages: List<CardsFlowStageUi>,
    val nodes: List<CardsFlowNodeUi>,
    val pathPreview: List<CardsFlowNodeUi>,
    val dueCount: Int,
    val difficultCount: Int,
    val newCount: Int,
    val nextStepText: String,
    val launchNodeId: String?
)

enum class LearningPackProgressStatus { CURRENT, LATER }

private val pinyinPackMetaHintPattern = Regex("拼音练习\\s*/\\s*.*")

/**
 * Fixed, ordered series table. buildCardsSeries keeps this order for matched series, matches each
 * id against a pack id, and always takes the emoji and gradient from here, even when a pack
 * supplies the title and subtitle.
 */
private val cardsSeriesDefinitions: List<CardsSeriesDefinitionUi> = listOf(
    CardsSeriesDefinitionUi(
        id = "kapian_limaoshejiao_01",
        title = "礼貌社交",
        subtitle = "体面开口不尴尬",
        emoji = "👋",
        gradient = listOf(Color(0xFFD1FAE5), Color(0xFFFEF3C7))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_hanxuanyaoyue_01",
        title = "寒暄邀约",
        subtitle = "打招呼约人好用",
        emoji = "📅",
        gradient = listOf(Color(0xFFE0F2FE), Color(0xFFFCE7F3))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_koutouchanku_01",
        title = "口头禅库",
        subtitle = "日常高频秒上口",
        emoji = "💬",
        gradient = listOf(Color(0xFFF7F1FF), Color(0xFFE9F9FF))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_gangshifanwen_01",
        title = "港式反问",
        subtitle = "语气拿捏很港味",
        emoji = "❔",
        gradient = listOf(Color(0xFFFFEAD5), Color(0xFFEDE9FE))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_tucaotiaokan_01",
        title = "吐槽调侃",
        subtitle = "轻怼幽默不翻脸",
        emoji = "🎭",
        gradient = listOf(Color(0xFFFFE4E6), Color(0xFFFFEFD5))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_qingxuanwei_01",
        title = "情绪安慰",
        subtitle = "安抚情绪更贴心",
        emoji = "💗",
        gradient = listOf(Color(0xFFFCE7F3), Color(0xFFE0F2FE))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_chuxinganpai_01",
        title = "出行安排",
        subtitle = "约时间行程沟通",
        emoji = "🗺",
        gradient = listOf(Color(0xFFE0F2FE), Color(0xFFD1FAE5))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_goutongchengqing_01",
        title = "沟通澄清",
        subtitle = "解释确认不误会",
        emoji = "🗨",
        gradient = listOf(Color(0xFFE0E7FF), Color(0xFFF0F9FF))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_zhichanggoutong_01",
        title = "职场沟通",
        subtitle = "汇报跟进更顺畅",
        emoji = "💼",
        gradient = listOf(Color(0xFFF3F4F6), Color(0xFFE5E7EB))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_qiuzhutixing_01",
        title = "求助提醒",
        subtitle = "求帮忙更有礼",
        emoji = "🔔",
        gradient = listOf(Color(0xFFFEF3C7), Color(0xFFE0F2FE))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_wanjuhuanchong_01",
        title = "婉拒缓冲",
        subtitle = "不想答应也体面",
        emoji = "✋",
        gradient = listOf(Color(0xFFFFE4E6), Color(0xFFE5E7EB))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_zanmeirenke_01",
        title = "赞美认可",
        subtitle = "夸人更自然高级",
        emoji = "⭐",
        gradient = listOf(Color(0xFFFEF3C7), Color(0xFFFDE68A))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_xiaofeifukuan_01",
        title = "消费付款",
        subtitle = "买单付款不慌",
        emoji = "💳",
        gradient = listOf(Color(0xFFDCFCE7), Color(0xFFFEF3C7))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_diancanwaimai_01",
        title = "点餐外卖",
        subtitle = "茶餐厅点单必备",
        emoji = "🍜",
        gradient = listOf(Color(0xFFFFF1F2), Color(0xFFFFF7ED))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_gouwushiyi_01",
        title = "购物试衣",
        subtitle = "试码砍价退换货",
        emoji = "🛍",
        gradient = listOf(Color(0xFFE0F2FE), Color(0xFFFCE7F3))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_wenlujiaotong_01",
        title = "问路交通",
        subtitle = "地铁巴士的士通用",
        emoji = "🚌",
        gradient = listOf(Color(0xFFE0F2FE), Color(0xFFE7E5E4))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_jiudianjingdian_01",
        title = "酒店景点",
        subtitle = "入住退房排队用",
        emoji = "🏨",
        gradient = listOf(Color(0xFFFEF3C7), Color(0xFFE0F2FE))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_kanbingmaiyao_01",
        title = "看病买药",
        subtitle = "不舒服也能表达",
        emoji = "🏥",
        gradient = listOf(Color(0xFFDCFCE7), Color(0xFFE0F2FE))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_dianhuayuyin_01",
        title = "电话语音",
        subtitle = "通话微信都能用",
        emoji = "📞",
        gradient = listOf(Color(0xFFE0F2FE), Color(0xFFE0E7FF))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_lianaiaimei_01",
        title = "恋爱暧昧",
        subtitle = "撒娇和好更甜",
        emoji = "💕",
        gradient = listOf(Color(0xFFFCE7F3), Color(0xFFFFE4E6))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_qinlvrichang_01",
        title = "情侣日常",
        subtitle = "撒娇拌嘴甜到齁",
        emoji = "💞",
        gradient = listOf(Color(0xFFFDE68A), Color(0xFFFBCFE8))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_qinlvrichang_02",
        title = "情侣日常②",
        subtitle = "越吵越甜越黏人",
        emoji = "💞",
        gradient = listOf(Color(0xFFFBCFE8), Color(0xFFFDE68A))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_chunjiezhufu_01",
        title = "春节祝福",
        subtitle = "拜年贺岁粤语说",
        emoji = "🎁",
        gradient = listOf(Color(0xFFFEE2E2), Color(0xFFFDE68A))
    ),
    CardsSeriesDefinitionUi(
        id = "kapian_chunjiezhufu_02",
        title = "春节祝福②",
        subtitle = "拜年聊天不词穷",
        emoji = "✨",
        gradient = listOf(Color(0xFFFDE68A), Color(0xFFFEE2E2))
    )
)

/**
 * Turns the loaded packs into displayable series. Each definition whose id equals a pack id yields
 * a series holding that one pack. Every pack whose id matches no definition becomes an extra
 * series. Definition series come first in table order, followed by extras in input order. Example:
 * packs ["kapian_limaoshejiao_01", "custom"] give two series: the definition series for the first
 * pack, then a "✦" series for "custom".
 */
fun buildCardsSeries(
    packs: List<LearningPack>,
    fallbackSubtitle: String
): List<CardsSeriesUi> {
    // associateBy keeps the last pack for a repeated id, so only one pack per id can match a
    // definition.
    val packsById = packs.associateBy { it.id }
    // Every definition is mapped, including those with no matching pack. Those get an empty packs
    // list here and are dropped by the final filter.
    val seriesFromDefinitions = cardsSeriesDefinitions.map { definition ->
        val matchedPack = packsById[definition.id]
        // The pack's title and description win only when they are not blank. Otherwise the
        // definition's own title and subtitle are used.
        CardsSeriesUi(
            id = definition.id,
            title = matchedPack?.title?.takeIf { it.isNotBlank() } ?: definition.title,
            subtitle = matchedPack?.description?.takeIf { it.isNotBlank() } ?: definition.subtitle,
            emoji = definition.emoji,
            gradient = definition.gradient,
            packs = listOfNotNull(matchedPack)
        )
    }
    // Set of definition ids, used to pick out the packs that need a series of their own.
    val knownIds = cardsSeriesDefinitions.mapTo(mutableSetOf()) { it.id }
    // Packs without a predefined series each become a series of their own.
    val extraSeries = packs
        .filter { it.id !in knownIds }
        .map { pack ->
            CardsSeriesUi(
                id = pack.id,
                title = pack.title,
                subtitle = pack.description ?: fallbackSubtitle,
                emoji = "✦",
                gradient = listOf(Color(0xFFF7F1FF), Color(0xFFE9F9FF)),
                packs = listOf(pack)
            )
        }
    // The filter removes definition series with no matching pack. Extra series always hold one
    // pack, so they all survive. With no packs at all, the result is empty.
    return (seriesFromDefinitions + extraSeries)
        .filter { it.packs.isNotEmpty() }
}

/**
 * Library screen: a gradient header with the series count, followed by the series laid out two per
 * row. learnedItems is passed down so each card can count its learned items.
 */
@Composable
fun CardsSeriesLibraryScreen(
    seriesList: List<CardsSeriesUi>,
    learnedItems: Set<String>,
    onBack: () -> Unit,
    onSeriesClick: (CardsSeriesUi) -> Unit
) {
    val copy = LocalAppCopy.current
    val isDark = isSystemInDarkTheme()
    LazyColumn(modifier = Modifier.fillMaxSize().background(YueTheme.studyPageBackground()).statusBarsPadding(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 96.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            NavPill(copy.back, onBack)
            Spacer(Modifier.height(14.dp))
            // The header gradient goes through adaptPaletteForDark, so in dark mode its colors are
            // darkened in the same way as the series cards.
            AppCard(
                Modifier.fillMaxWidth(),
                radius = 26,
                brush = Brush.linearGradient(
                    adaptPaletteForDark(
                        listOf(Color(0xFFFFF7ED), Color(0xFFFFE8F0)),
                        isDark
                    )
                )
            ) { Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(copy.cardsTitle, color = YueTheme.text, fontSize = 34.sp, fontWeight = FontWeight.Black); Text(copy.cardsSubtitle, color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium); Text(copy.seriesCount(seriesList.size), color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black) } }
        }
        // Series are shown two per row; each row is keyed by its joined series ids
        items(seriesList.chunked(2), key = { row -> row.joinToString("|") { it.id } }) { rowSeries -> CardsSeriesRowItem(rowSeries, onSeriesClick, learnedItems) }
    }
}

// One row of the series grid: up to two cards of equal width; a lone last series keeps half the
// row. Learned counts use the "packId:itemId" keys.
@Composable
private fun CardsSeriesRowItem(
    rowSeries: List<CardsSeriesUi>,
    onSeriesClick: (CardsSeriesUi) -> Unit,
    learnedItems: Set<String>
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // A series' learned count sums, over all its packs, the items whose "packId:itemId" key is
        // in learnedItems. For example, 2 learned in one pack and 1 in another gives 3.
        rowSeries.forEach { series ->
            val learnedCount = series.packs.sumOf { pack -> pack.items.count { "${pack.id}:${it.id}" in learnedItems } }
            CardsSeriesGridCard(series, learnedCount, Modifier.weight(1f)) { onSeriesClick(series) }
        }
        if (rowSeries.size == 1) {
            Spacer(Modifier.weight(1f))
        }
    }
}

// Grid card for one series: adapts its palette to dark mode and shows the emoji, count, title, subtitle and progress.
@Composable
fun CardsSeriesGridCard(
    series: CardsSeriesUi,
    learnedCount: Int,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Both the card gradient and the text contrast decision depend on this flag, so the card is
    // recomposed when the system theme changes.
    val darkTheme  = isSystemInDarkTheme()
    val cardGradient = adaptPaletteForDark(series.gradient, darkTheme)

    // 简单亮度判断，让文字与背景有足够的对比度
    val isLightBg = cardGradient.firstOrNull()?.let { it.luminance() > 0.55f } ?: !darkTheme
    // isLightBg tests the first gradient color's luminance against 0.55 and falls back to
    // !darkTheme for an empty gradient. In dark mode, adaptPaletteForDark caps each channel at
    // 0.41 (blue at 0.43), which keeps the luminance far below 0.55. Dark-mode cards therefore
    // always take the YueTheme text colors, while light pastel cards get the fixed dark colors.
    val titleColor    = if (isLightBg) Color(0xFF0F172A) else YueTheme.text
    val subtitleColor = if (isLightBg) Color(0xFF334155) else YueTheme.text.copy(alpha = 0.82f)

    // Modifier order matters: shadow and clip use the same 22 dp shape before the background is
    // drawn, the border is drawn on the clipped shape, and clickable comes before padding so the
    // whole card, padding included, responds to taps.
    Column(
        modifier = modifier
            .heightIn(min = 148.dp)
            .shadow(elevation = 8.dp, shape = RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(cardGradient))
            .border(
                1.dp,
                if (darkTheme) YueTheme.border else Color(0x66000000),
                RoundedCornerShape(22.dp),
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (darkTheme) 0.14f else 0.72f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(series.emoji, fontSize = 20.sp)
            }
            // Shows the series' total item count, not the learned count; the learned share appears
            // only in the progress bar below.
            Text(
                text = "${series.itemCount}",
                color = YueTheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = series.title,
                color = titleColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = series.subtitle,
                color = subtitleColor,
                fontSize  = 12.sp,
            )
            // The lambda form of progress is remembered per series and learned count. A series
            // with itemCount 0 shows 0 rather than dividing by zero; for example, 3 learned of 12
            // gives 0.25.
            val progress = remember(series, learnedCount) {
                { if (series.itemCount == 0) 0f else learnedCount.toFloat() / series.itemCount }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color      = YueTheme.primary,
                trackColor = Color(0x1F000000),
            )
        }
    }
}

// The series detail screen: the series item list, the speech practice flow and the
// pronunciation result sheet.
@Composable
internal fun CardsSeriesDetailScreen(
    series: CardsSeriesUi,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String?,
    onBack: () -> Unit,
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningPack, LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningPack, LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningPack, LearningItem) -> Unit,
    onPracticeScored: (Int) -> Unit,
    onFocusOpened: (Int) -> Unit
) {
    val copy = LocalAppCopy.current
    val context = LocalContext.current
    val darkTheme = isSystemInDarkTheme()
    val seriesGradient = adaptPaletteForDark(series.gradient, darkTheme)
    // Flattens every pack's items into (pack, item) pairs in pack order. The position in this list
    // is the focus index used throughout the screen. For example, packs A with 2 items and B with
    // 1 item give indices 0 and 1 for A and 2 for B.
    val seriesItems = remember(series) {
        series.packs.flatMap { pack -> pack.items.map { item -> pack to item } }
    }
    // These five states are keyed on series.id, so opening a different series resets the focus,
    // the message, the recognizer state, the active item and the score. The recognizer callbacks
    // and the helper functions below all read and write these same objects.
    val focusedIndex = remember(series.id) { mutableStateOf<Int?>(null) }
    val practiceMessage = remember(series.id) { mutableStateOf<String?>(null) }
    val practiceState = remember(series.id) { mutableStateOf(PracticeRecognizerState.Idle) }
    val activePracticeItem = remember(series.id) { mutableStateOf<LearningItem?>(null) }
    val practiceScore = remember(series.id) { mutableStateOf<PronunciationScore?>(null) }
    // One recognizer per Context, built on the application context. onResult first sets the state
    // back to Idle and then scores against the active item. onError also returns to Idle and shows
    // the error text. onStateChanged mirrors every state change reported by the recognizer.
    val practiceRecognizer = remember(context) {
        AndroidSpeechPracticeRecognizer(
            context = context.applicationContext,
            onResult = { recognizedText ->
                writePracticeState(practiceState, PracticeRecognizerState.Idle)
                val targetItem = readActivePracticeItem(activePracticeItem)
                if (targetItem == null) {
                    // With no active item there is nothing to score against, so the recognized
                    // text is shown as a plain message.
                    writePracticeMessage(practiceMessage, "已识别：$recognizedText")
                } else {
                    // Scores the item's primaryText against the recognized text. Storing the score
                    // below is what makes the result sheet appear, and the message is cleared so
                    // the old text does not stay next to the result.
                    val score = PronunciationScorer.score(targetItem.primaryText, recognizedText)
                    writePracticeMessage(practiceMessage, null)
                    writePracticeScore(practiceScore, score)
                    onPracticeScored(score.score)
                }
            },
            onError = { message ->
                writePracticeState(practiceState, PracticeRecognizerState.Idle)
                writePracticeMessage(practiceMessage, message)
            },
            onStateChanged = { state ->
                writePracticeState(practiceState, state)
            }
        )
    }
    // The permission result arrives asynchronously and is handled by onMicrophonePermissionResult.
    // That function reads the active item from state, so startPractice must set the item before it
    // launches this request.
    val microphonePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            onMicrophonePermissionResult(
                practiceRecognizer,
                activePracticeItem,
                practiceState,
                practiceMessage,
                granted
            )
        }
    )
    // Destroys the recognizer when this screen leaves composition, and also when the remembered
    // recognizer changes because the Context changed.
    DisposableEffect(practiceRecognizer) {
        onDispose(disposeRecognizerEffect(practiceRecognizer))
    }
    val currentFocusedIndex = readFocusedIndex(focusedIndex)
    // A set focus index switches the whole screen to the one-card view. Because of the early
    // return below, nothing after this block, including the result sheet, is composed while a card
    // is focused.
    if (currentFocusedIndex != null) {
        // Used both by the system back gesture and by the focus view's back pill, so either one
        // returns to the list without leaving the series.
        val closeFocus = { writeFocusedIndex(focusedIndex, null) }
        BackHandler(onBack = closeFocus)
        CardsSeriesFocusDetail(
            series = series,
            seriesItems = seriesItems,
            initialIndex = currentFocusedIndex,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = readPracticeMessage(practiceMessage),
            isPracticeListening = readPracticeState(practiceState) == PracticeRecognizerState.Listening,
            isPracticeScoring = readPracticeState(practiceState) == PracticeRecognizerState.Processing,
            onBack = closeFocus,
            onExitSeries = onBack,
            onPlayItem = onPlayItem,
            onStartPractice = { item ->
                startPractice(
                    practiceRecognizer,
                    context,
                    microphonePermissionLauncher,
                    activePracticeItem,
                    practiceState,
                    practiceMessage,
                    practiceScore,
                    item
                )
            },
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onItemViewed = onItemViewed
        )
        return
    }
    // Counted again on each recomposition from the current learnedItems, so toggling an item in
    // the focus view is reflected when the list comes back.
    val learnedCount = series.packs.sumOf { pack ->
        pack.items.count { item ->
            learnedItems.contains("${pack.id}:${item.id}")
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // onOpenFocus sets the focus index first and then reports the opened index to the caller.
        // On the next recomposition the early return above takes over.
        seriesListContent(
            series = series,
            seriesItems = seriesItems,
            seriesGradient = seriesGradient,
            learnedCount = learnedCount,
            learnedItems = learnedItems,
            learningSettings = learningSettings,
            copy = copy,
            onBack = onBack,
            onOpenFocus = { index ->
                writeFocusedIndex(focusedIndex, index)
                onFocusOpened(index)
            },
            onItemViewed = onItemViewed
        )
    }
    // The sheet is shown while a score is stored. Retry clears the score and starts again for the
    // same item; dismiss only clears the score.
    val activeScore = readPracticeScore(practiceScore)
    if (activeScore != null) {
        PronunciationResultSheet(
            score = activeScore,
            onRetry = {
                retryPractice(
                    practiceScore,
                    activePracticeItem,
                    practiceRecognizer,
                    context,
                    microphonePermissionLauncher,
                    practiceState,
                    practiceMessage
                )
            },
            onDismiss = { writePracticeScore(practiceScore, null) }
        )
    }
}

// 下面是一组小状态读写辅助函数。
// 它们看起来很零碎，但能让调用处更清楚地表达“读取/更新界面状态”的动作。
private fun readFocusedIndex(focusedIndex: MutableState<Int?>) = focusedIndex.value

private fun writeFocusedIndex(focusedIndex: MutableState<Int?>, value: Int?) {
    focusedIndex.value = value
}

private fun readPracticeMessage(practiceMessage: MutableState<String?>) = practiceMessage.value

private fun writePracticeMessage(practiceMessage: MutableState<String?>, message: String?) {
    practiceMessage.value = message
}

private fun readPracticeState(practiceState: MutableState<PracticeRecognizerState>) = practiceState.value

private fun writePracticeState(
    practiceState: MutableState<PracticeRecognizerState>,
    state: PracticeRecognizerState,
) {
    practiceState.value = state
}

private fun readActivePracticeItem(activePracticeItem: MutableState<LearningItem?>) =
    activePracticeItem.value

private fun writeActivePracticeItem(
    activePracticeItem: MutableState<LearningItem?>,
    item: LearningItem?,
) {
    activePracticeItem.value = item
}

private fun readPracticeScore(practiceScore: MutableState<PronunciationScore?>) =
    practiceScore.value

private fun writePracticeScore(
    practiceScore: MutableState<PronunciationScore?>,
    score: PronunciationScore?,
) {
    practiceScore.value = score
}

// 麦克风授权回调：
// - 授权成功 -> 继续启动识别
// - 授权失败 -> 给出系统设置引导
private fun onMicrophonePermissionResult(
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    activePracticeItem: MutableState<LearningItem?>,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    granted: Boolean,
) {
    // On a grant, the item saved before the request is used. If no item is active, expected is
    // null and listOfNotNull leaves the hints empty.
    if (granted) {
        val item = readActivePracticeItem(activePracticeItem)
        writePracticeState(practiceState, PracticeRecognizerState.Listening)
        practiceRecognizer.start(
            expected = item?.primaryText,
            hints = listOfNotNull(item?.primaryText, item?.pronunciation),
        )
    } else {
        // On denial, the state goes back to Idle so the practice control stops showing a listening
        // state, and the message tells the user where to enable the permission.
        writePracticeMessage(
            practiceMessage,
            "需要麦克风权限才能进行跟读练习，请在系统设置中开启麦克风权限后重试。",
        )
        writePracticeState(practiceState, PracticeRecognizerState.Idle)
    }
}

// 练习按钮的统一入口：
// 把设备可用性、权限检查、UI 反馈和识别启动都集中在这里处理。
private fun startPractice(
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    context: Context,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activePracticeItem: MutableState<LearningItem?>,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    practiceScore: MutableState<PronunciationScore?>,
    item: LearningItem,
) {
    // The item is recorded before any other step, because both the permission callback and the
    // later result scoring read it from this state.
    writeActivePracticeItem(activePracticeItem, item)
    // A second tap while listening acts as a stop. stop() is called, no new session starts, and
    // the message and score are left untouched.
    if (readPracticeState(practiceState) == PracticeRecognizerState.Listening) {
        practiceRecognizer.stop()
        return
    }

    // The previous message and score are cleared before the checks, so a failed check shows only
    // its own message.
    writePracticeMessage(practiceMessage, null)
    writePracticeScore(practiceScore, null)

    // If no speech recognition service is available, the method stops here with an explanatory
    // message and an Idle state, and no permission is requested.
    if (!practiceRecognizer.isAvailable()) {
        writePracticeMessage(
            practiceMessage,
            "当前设备没有可用的语音识别服务。\n请先到系统设置开启语音输入/语音识别服务后重试。",
        )
        writePracticeState(practiceState, PracticeRecognizerState.Idle)
        return
    }

    // Checks RECORD_AUDIO at call time. Without it, the launcher asks the user, and
    // onMicrophonePermissionResult continues the flow.
    val hasPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    // The state is set to Listening before start() so the control reacts at once. The recognizer's
    // onStateChanged callback may then overwrite it.
    if (hasPermission) {
        writePracticeState(practiceState, PracticeRecognizerState.Listening)
        practiceRecognizer.start(
            expected = item.primaryText,
            hints = listOf(item.primaryText, item.pronunciation),
        )
    } else {
        // Nothing else changes here; the state stays as it was until the permission callback runs.
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

// Retry from the result sheet: the old score is cleared and practice starts again for the same
// item, through the same availability and permission checks.
private fun retryPractice(
    practiceScore: MutableState<PronunciationScore?>,
    activePracticeItem: MutableState<LearningItem?>,
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    context: Context,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
) {
    // The score is cleared first, so the sheet closes even when there is no active item to retry.
    writePracticeScore(practiceScore, null)
    // With no active item nothing restarts. Otherwise the retry goes through the full
    // startPractice path, including the availability and permission checks.
    readActivePracticeItem(activePracticeItem)?.let { item ->
        startPractice(
            practiceRecognizer,
            context,
            microphonePermissionLauncher,
            activePracticeItem,
            practiceState,
            practiceMessage,
            practiceScore,
            item,
        )
    }
}

/**
 * Returns the cleanup lambda that onDispose expects. The recognizer is destroyed only when Compose
 * runs that lambda, not when this function is called.
 */
private fun disposeRecognizerEffect(practiceRecognizer: AndroidSpeechPracticeRecognizer): () -> Unit =
    { practiceRecognizer.destroy() }

// The series detail list: the header card with progress and start, then one row per item.
private fun LazyListScope.seriesListContent(
    series: CardsSeriesUi,
    seriesItems: List<Pair<LearningPack, LearningItem>>,
    copy: AppCopy,
    learnedCount: Int,
    learnedItems: Set<String>,
    learningSettings: LocalLearningSettings,
    onBack: () -> Unit,
    onItemViewed: (LearningPack, LearningItem) -> Unit,
    seriesGradient: List<Color>,
    onOpenFocus: (Int) -> Unit
) {
    // Header card: emoji, title, subtitle, the learned count and a progress bar, then a start
    // button that opens the first card.
    item {
        NavPill(copy.seriesBack, onBack)
        Spacer(modifier = Modifier.height(14.dp))
        AppCard(
            modifier = Modifier.fillMaxWidth(),
            radius = 28,
            brush = Brush.linearGradient(seriesGradient)
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = series.emoji, fontSize = 36.sp)
                Text(
                    text = series.title,
                    color = YueTheme.text,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = series.subtitle,
                    color = YueTheme.mutedText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = copy.itemCountLearned(series.itemCount, learnedCount),
                    color = YueTheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
                // The progress lambda is remembered per series and learned count. With itemCount 0
                // it shows 0; for example, 5 learned of 20 gives 0.25.
                LinearProgressIndicator(
                    progress = remember<() -> Float>(series, learnedCount) {
                        {
                            if (series.itemCount == 0) 0f else (learnedCount.toFloat() / series.itemCount)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(999.dp)),
                    color = YueTheme.primary,
                    trackColor = Color(0x1F000000)
                )
                // enabled depends on the series having packs, while the click also checks for
                // items. A series whose packs are all empty therefore shows an enabled button that
                // does nothing.
                VocabActionPill(
                    text = copy.startLearning,
                    selected = true,
                    enabled = series.packs.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (seriesItems.isNotEmpty()) {
                            // Reports the first pair as viewed before the focus opens at index 0.
                            val first = seriesItems.first()
                            onItemViewed(first.first, first.second)
                            onOpenFocus(0)
                        }
                    }
                )
            }
        }
    }
    item {
        Text(
            text = copy.seriesContent,
            color = YueTheme.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black
        )
    }
    // Pack and item id together, so equal item ids from different packs stay apart.
    items(seriesItems, key = { (pack, item) -> "${pack.id}:${item.id}" }) { (pack, item) ->
        val index = seriesItems.indexOf(pack to item)
        // indexOf looks up this pair's position in the flattened list. It returns the first equal
        // pair, and that position is both the number shown on the badge and the focus index opened
        // on tap.
        CardsSeriesItemRow(
            index = index,
            pack = pack,
            item = item,
            learned = "${pack.id}:${item.id}" in learnedItems,
            pronunciationText = displayedPronunciation(item.pronunciation, learningSettings),
            onClick = {
                onItemViewed(pack, item)
                onOpenFocus(index)
            }
        )
    }
}

/**
 * One-card view of a series. It steps through the flattened (pack, item) list with previous and
 * next buttons, shows the practice and playback messages under the card, and toggles the learned
 * and favorite flags by pack and item.
 */
@Composable
private fun CardsSeriesFocusDetail(
    series: CardsSeriesUi,
    seriesItems: List<Pair<LearningPack, LearningItem>>,
    initialIndex: Int,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String?,
    practiceMessage: String?,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    onBack: () -> Unit,
    onExitSeries: () -> Unit,
    onPlayItem: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
    onToggleLearned: (LearningPack, LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningPack, LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningPack, LearningItem) -> Unit,
) {
    val copy = LocalAppCopy.current
    // The index is clamped into the list. For example, with 5 items an initial 9 becomes 4. An
    // empty list clamps to 0, and getOrNull then yields no current card. The state is rebuilt if
    // initialIndex or the series changes.
    var currentIndex by remember(initialIndex, series.id) { mutableStateOf(initialIndex.coerceIn(0, (seriesItems.size - 1).coerceAtLeast(0))) }
    val current = seriesItems.getOrNull(currentIndex)
    val isDark = isSystemInDarkTheme()
    val seriesGradient = adaptPaletteForDark(series.gradient, isDark)
    // Runs on first composition and again on every index change, so the opened card and each card
    // reached with the arrows are reported as viewed.
    LaunchedEffect(series.id, currentIndex) {
        current?.let { (pack, item) ->
            onItemViewed(pack, item)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(seriesGradient))
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NavPill(copy.seriesBack, onBack)
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(series.title, color = YueTheme.text, fontSize = 14.sp, fontWeight = FontWeight.Black, maxLines = 1)
                // Position is shown 1-based, for example index 2 of 8 as "3 / 8". An empty series
                // shows "1 / 0".
                Text(
                    "${currentIndex + 1} / ${seriesItems.size}",
                    color = YueTheme.mutedText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            NavPill(copy.exit, onExitSeries, textColor = YueTheme.mutedText)
        }
        // Progress is the 1-based position over the count; for example, index 2 of 8 gives 3/8 =
        // 0.375. An empty list shows 0.
        LinearProgressIndicator(
            progress = {
                if (seriesItems.isEmpty()) {
                    0f
                } else {
                    (currentIndex + 1).toFloat() / seriesItems.size.toFloat()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(7.dp)
                .clip(RoundedCornerShape(999.dp)),
            color = YueTheme.primary,
            trackColor = Color(0x26000000),
        )
        // When there is no current item, the card, the messages and the learned and favorite pills
        // are all left out; only the header and the arrows remain.
        current?.let { (pack, item) ->
            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                radius = 32,
                brush = if (isDark) {
                    Brush.linearGradient(listOf(Color(0xFF2A2A2E), Color(0xFF333035)))
                } else {
                    Brush.linearGradient(listOf(Color.White.copy(alpha = 0.96f), Color(0xFFFFF6E8)))
                },
                content = {
                    CardsSeriesFocusCardContent(
                        pack = pack,
                        item = item,
                        learningSettings = learningSettings,
                        onPlayItem = onPlayItem,
                        isPracticeListening = isPracticeListening,
                        isPracticeScoring = isPracticeScoring,
                        onStartPractice = onStartPractice,
                    )
                },
            )
            DetailStatusMessages(
                playbackMessage = playbackMessage,
                practiceMessage = practiceMessage,
                reminderMessage = null,
            )
            // Flags use the same "packId:itemId" key as the list. Each pill passes the negated
            // flag, so the caller receives the new desired value.
            val isLearned = "${pack.id}:${item.id}" in learnedItems
            val isFavorite = "${pack.id}:${item.id}" in favoriteItems
            LearnedFavoritePills(isLearned, isFavorite, { onToggleLearned(pack, item, !isLearned) }, { onToggleFavorite(pack, item, !isFavorite) })
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each arrow is disabled at its end, and its onClick repeats the bound check. Unlike
            // the pack focus view, moving here never triggers auto-play.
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
                enabled = currentIndex < seriesItems.lastIndex,
                modifier = Modifier.weight(1f),
                onClick = {
                    if (currentIndex < seriesItems.lastIndex) {
                        currentIndex += 1
                    }
                },
            )
        }
    }
}

/**
 * Centred card body: pack title, primary text, pronunciation when not blank, secondary text, note
 * when not blank, then a play button and the voice practice control.
 */
@Composable
private fun CardsSeriesFocusCardContent(
    pack: LearningPack,
    item: LearningItem,
    learningSettings: LocalLearningSettings,
    onPlayItem: (LearningItem) -> Unit,
    isPracticeListening: Boolean,
    isPracticeScoring: Boolean,
    onStartPractice: (LearningItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(26.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = pack.title,
            color = YueTheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = item.primaryText,
            color = YueTheme.text,
            fontSize = 42.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        // The pronunciation comes from displayedPronunciation with the current settings, and the
        // line and its spacer are skipped when that text is blank.
        val pronunciationText = displayedPronunciation(item.pronunciation, learningSettings)
        if (pronunciationText.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = pronunciationText,
                color = YueTheme.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = item.secondaryText,
            color = YueTheme.mutedText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // A blank note is treated like a missing one, so no empty line or spacer is added.
        val noteText = item.note?.takeIf { it.isNotBlank() }
        if (noteText != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = noteText,
                color = YueTheme.mutedText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(24.dp))
        SymbolActionPill(
            symbol = "▶",
            enabled = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                onPlayItem(item)
            },
        )
        Spacer(Modifier.height(10.dp))
        // The listening and scoring flags come from the recognizer state in
        // CardsSeriesDetailScreen; a tap goes back to startPractice for this item.
        UnifiedVoicePracticeControl(
            isListening = isPracticeListening,
            isScoring = isPracticeScoring,
            onClick = {
                onStartPractice(item)
            },
        )
    }
}

/**
 * Reads the index from the given state; cardsSeriesFocusDetailAdvance reads through this helper.
 */
private fun cardsSeriesFocusDetailIndex(currentIndex: MutableState<Int>): Int {
    return currentIndex.value
}

/**
 * Writes the index without any bounds check; callers must pass a valid value.
 */
private fun setCardsSeriesFocusDetailIndex(currentIndex: MutableState<Int>, value: Int) {
    currentIndex.value = value
}

// Moves to the next series item, stopping at the last one.
private fun cardsSeriesFocusDetailAdvance(
    seriesItems: List<LearningItem>,
    currentIndex: MutableState<Int>,
) {
    // Steps only while below lastIndex. For example, with 4 items an index of 3 stays 3. With an
    // empty list lastIndex is -1, so nothing ever moves.
    if (cardsSeriesFocusDetailIndex(currentIndex) < seriesItems.lastIndex) {
        setCardsSeriesFocusDetailIndex(currentIndex, cardsSeriesFocusDetailIndex(currentIndex) + 1)
    }
}

/**
 * Tappable list row for one series item, with a fixed light or dark gradient; the row content
 * comes from SeriesRow.
 */
@Composable
private fun CardsSeriesItemRow(
    index: Int,
    pack: LearningPack,
    item: LearningItem,
    learned: Boolean,
    pronunciationText: String,
    onClick: () -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        radius = 18,
        brush = Brush.linearGradient(
            if (isDark) {
                listOf(Color(0xFF2A2A2D), Color(0xFF343231))
            } else {
                listOf(Color.White.copy(alpha = 0.96f), Color(0xFFFFF8EF))
            },
        ),
    ) {
        SeriesRow(learned, index, item, pronunciationText, pack)
    }
}

// Content of a single learning-card row: number badge, primary, pronunciation and
// secondary text, and pack title.
@Composable
private fun SeriesRow(
    learned: Boolean,
    index: Int,
    item: LearningItem,
    pronunciationText: String,
    pack: LearningPack
) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge is filled with the primary color, with white text, when the item is learned;
        // otherwise it uses the tinted background with primary-colored text. The badge number is
        // the 0-based index plus 1.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (learned) YueTheme.primary else Color(0x1FFF8C35)),
            contentAlignment = Alignment.Center
        ) {
            Text((index + 1).toString(), color = if (learned) Color.White else YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(item.primaryText, color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
            if (pronunciationText.isNotBlank()) {
                Text(
                    pronunciationText,
                    color = YueTheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 13.sp, maxLines = 1)
            Text(pack.title, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Text("›", color = YueTheme.mutedText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

// Pack detail screen: shows either the focused card or the scrollable list of the pack's items
// together with its learned count.
@Composable
fun CardsPackDetail(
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
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
) {
    // Like the series detail, the pack detail swaps between a list and a focus view through a
    // nullable index. Here, though, the practice messages and states are passed in by the caller.
    val copy = LocalAppCopy.current
    // Remembered per pack id, so opening another pack starts again on the list. The state object
    // itself is passed to the list rows so they can set the focus directly.
    val focusedIndexState = remember(pack.id) { mutableStateOf<Int?>(null) }
    var focusedIndex by focusedIndexState
    // focusedIndex is a delegated local, so let is used to get a stable non-null value. While it
    // is set, system back clears it instead of leaving the pack.
    focusedIndex?.let { index ->
        BackHandler { focusedIndex = null }
        CardsFocusDetail(
            pack = pack,
            initialIndex = index,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isPracticeListening = isPracticeListening,
            isPracticeScoring = isPracticeScoring,
            reminderMessage = reminderMessage,
            onBack = { focusedIndex = null },
            onExitPack = onBack,
            onPlayItem = onPlayItem,
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onItemViewed = onItemViewed,
            onStartPractice = onStartPractice,
        )
        // Nothing below is composed while a card is focused.
        return
    }
    // Learned and unlearned are both tested with the "packId:itemId" key used everywhere else in
    // the file.
    val learnedCount = pack.items.count { learnedItems.contains("${pack.id}:${it.id}") }
    // indexOfFirst returns -1 when every item is learned, and that maps to 0. For example, with
    // [a, b, c] and only a learned the result is 1; with all three learned it is 0.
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
        // The focus state object is passed into the list content so that the preview card and the
        // rows can open the focus view by writing to it.
        cardsPackDetailContent(
            pack = pack,
            copy = copy,
            onBack = onBack,
            isDark = isDark,
            learnedCount = learnedCount,
            firstUnlearnedIndex = firstUnlearnedIndex,
            learningSettings = learningSettings,
            onItemViewed = onItemViewed,
            focusedIndex = focusedIndexState,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            reminderMessage = reminderMessage,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            onPlayItem = onPlayItem,
            onToggleLearned = onToggleLearned,
            onToggleFavorite = onToggleFavorite,
            onStartPractice = onStartPractice,
        )
    }
}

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
    focusedIndex: MutableState<Int?>,
    playbackMessage: String?,
    practiceMessage: String?,
    reminderMessage: String?,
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
        // Falls back from subtitle to description to a fixed text, so the header always has a
        // second line.
        Text(pack.subtitle ?: pack.description ?: "粤语卡片练习", color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp))
    }
    item {
        AppCard(Modifier.fillMaxWidth(), 22, Brush.linearGradient(if (isDark) listOf(Color(0xFF2A2A2D), Color(0xFF2E2A28)) else listOf(Color.White.copy(alpha = 0.95f), Color(0xFFFFF3E7)))) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("今日进度", color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.weight(1f))
                    // Shows learned over total, for example "3/12".
                    Text("$learnedCount/${pack.items.size}", color = YueTheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Black)
                }
                // The progress lambda is remembered per pack and learned count; an empty pack
                // shows 0 and 3 of 12 gives 0.25.
                val progress = remember(pack, learnedCount) { { if (pack.items.isEmpty()) 0f else learnedCount.toFloat() / pack.items.size.toFloat() } }
                LinearProgressIndicator(progress = progress, modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(999.dp)), color = YueTheme.primary, trackColor = Color(0x1F000000))
                Text("像 iOS 专注卡片一样逐张学习，也可以在列表中快速播放、跟读和标记已学。", color = YueTheme.mutedText, fontSize = 13.sp)
            }
        }
    }
    // The preview card indexes the items list directly, so it is composed only for a non-empty
    // pack.
    if (pack.items.isNotEmpty()) {
        item {
            cardsPackDetailItem(pack, firstUnlearnedIndex, learningSettings, onItemViewed, focusedIndex)
        }
    }
    item {
        DetailStatusMessages(playbackMessage, practiceMessage, reminderMessage)
        SectionTitle("全部内容", "${pack.items.size} 条")
    }
    // Items are keyed by item id alone, which must be unique within the pack. indexOf gives the
    // position used as the focus index.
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

// One list row of the pack detail: learned and favorite flags from "packId:itemId" keys; opening the
// card reports the item as viewed and focuses it.
@Composable
private fun cardsPackDetailItemContent(
    pack: LearningPack,
    item: LearningItem,
    learningSettings: LocalLearningSettings,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    index: Int,
    focusedIndex: MutableState<Int?>,
    onItemViewed: (LearningItem) -> Unit,
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onStartPractice: (LearningItem) -> Unit
) {
    // Both flags use the same key that CardsPackDetail uses for its count. The toggles pass the
    // negated flag as the new value.
    val key = "${pack.id}:${item.id}"
    val isLearned = key in learnedItems
    val isFavorite = key in favoriteItems
    LearningItemListCard(
        item = item,
        isLearned = isLearned,
        isFavorite = isFavorite,
        pronunciationText = displayedPronunciation(item.pronunciation, learningSettings),
        onOpen = {
            onItemViewed(item)
            focusedIndex.value = index
        },
        onPlay = { onPlayItem(item) },
        onToggleLearned = { onToggleLearned(item, !isLearned) },
        onToggleFavorite = { onToggleFavorite(item, !isFavorite) },
        onPractice = { onStartPractice(item) }
    )
}

/**
 * Preview of the first unlearned item (or of item 0 when all are learned). A tap reports the item
 * as viewed and opens the focus view at that index.
 */
@Composable
private fun LazyItemScope.cardsPackDetailItem(
    pack: LearningPack,
    firstUnlearnedIndex: Int,
    learningSettings: LocalLearningSettings,
    onItemViewed: (LearningItem) -> Unit,
    focusedIndex: MutableState<Int?>
) {
    // Direct indexing; the caller composes this only when the pack has items and passes an index
    // from indexOfFirst, or 0.
    val item = pack.items[firstUnlearnedIndex]
    // The viewed callback runs before focusedIndex moves to that index.
    FocusPreviewCard(
        item = item,
        learningSettings = learningSettings,
        onClick = {
            onItemViewed(item)
            focusedIndex.value = firstUnlearnedIndex
        }
    )
}

/**
 * Tappable summary card: pronunciation is shown only when not blank, and the border and gradient
 * switch with the system theme.
 */
@Composable
private fun FocusPreviewCard(
    item: LearningItem,
    learningSettings: LocalLearningSettings,
    onClick: () -> Unit
) {
    val pronunciation = displayedPronunciation(item.pronunciation, learningSettings)
    val dark = isSystemInDarkTheme()
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        radius = 24,
        brush = Brush.linearGradient(
            if (dark) listOf(Color(0xFF2F2A24), Color(0xFF352E24))
            else listOf(Color(0xFFFFF7ED), Color(0xFFFFE8CC))
        ),
        borderColor = if (dark) YueTheme.border else Color(0x33FF8C35)
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("继续专注学习", color = Color(0xFFC77D4B), fontSize = 13.sp, fontWeight = FontWeight.Black)
            Text(item.primaryText, color = YueTheme.text, fontSize = 40.sp, fontWeight = FontWeight.Black)
            if (pronunciation.isNotBlank()) {
                Text(pronunciation, color = YueTheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 15.sp)
            Text("进入卡片 ›", color = YueTheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Whole-card taps call onOpen. The pills inside handle their own clicks for play, learned,
 * favorite and practice.
 */
@Composable
internal fun LearningItemListCard(
    item: LearningItem,
    isLearned: Boolean,
    isFavorite: Boolean,
    pronunciationText: String,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onToggleLearned: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPractice: () -> Unit
) {
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen() },
        radius = 18
    ) {
        learningItemListCardContent(item = item, pronunciationText = pronunciationText, isFavorite = isFavorite, isLearned = isLearned, onPlay = onPlay, onToggleLearned = onToggleLearned, onToggleFavorite = onToggleFavorite, onPractice = onPractice)
    }
}

/**
 * Renders the item with its state markers and two rows of action pills. The toggle callbacks carry
 * no value, because the caller already knows the current flag and sends its negation.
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
            // An item without an emoji shows the "✦" placeholder, the same fallback used in the
            // focus view.
            Text(text = item.emoji ?: "✦", fontSize = 22.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = item.primaryText,
                    color = YueTheme.text,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black
                )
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
                // The star and the learned label only show state; changing it is left to the pills
                // below.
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
        item.note?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, color = YueTheme.mutedText, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            VocabActionPill(
                text = "播放",
                selected = false,
                enabled = true,
                onClick = onPlay,
                modifier = Modifier.weight(1f)
            )
            // The label and the selected look both follow the current flag, so the pill names the
            // action a tap will perform.
            VocabActionPill(
                text = if (isLearned) "取消已学" else "标记已学",
                selected = isLearned,
                enabled = true,
                onClick = onToggleLearned,
                modifier = Modifier.weight(1f)
            )
            VocabActionPill(
                text = if (isFavorite) "已收藏" else "收藏",
                selected = isFavorite,
                enabled = true,
                onClick = onToggleFavorite,
                modifier = Modifier.weight(1f)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            VocabActionPill(
                text = "跟读",
                selected = false,
                enabled = true,
                onClick = onPractice,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Stacks up to three messages, and a null message adds no line. The playback message uses the
 * error color, the practice message the primary color, and the reminder the muted color.
 */
@Composable
fun DetailStatusMessages(
    playbackMessage: String?,
    practiceMessage: String?,
    reminderMessage: String?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        playbackMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        practiceMessage?.let {
            Text(
                it,
                color = YueTheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        reminderMessage?.let {
            Text(it, color = YueTheme.mutedText, fontSize = 13.sp)
        }
    }
}

// Focused detail screen of one learning pack: its header, status messages, the current item
// card and the previous and next controls.
@Composable
private fun CardsFocusDetail(
    pack: LearningPack,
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
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onItemViewed: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
) {
    // The index is clamped into the pack, so an initial 9 in a 5-item pack becomes 4, and an empty
    // pack gives 0 with no item. The state is keyed on pack id and initialIndex, so moving with
    // the arrows keeps it.
    val currentIndexState = remember(pack.id, initialIndex) {
        mutableStateOf(initialIndex.coerceIn(0, (pack.items.size - 1).coerceAtLeast(0)))
    }
    val currentIndex by currentIndexState
    val item = pack.items.getOrNull(currentIndex)
    val dark = isSystemInDarkTheme()
    // Reports the shown item on entry and after every move. A null item reports nothing.
    LaunchedEffect(pack.id, currentIndex) {
        item?.let(onItemViewed)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(YueTheme.studyPageBackground())
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        FocusHeaderBar(
            title = pack.title,
            current = currentIndex + 1,
            total = pack.items.size,
            onBack = onBack,
            onExitPack = onExitPack,
        )
        DetailStatusMessages(
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            reminderMessage = reminderMessage,
        )
        // The spacer and the card share the leftover height 0.3 to 1; for example, 650 dp left
        // gives 150 dp to the spacer and 500 dp to the card. Without an item, the spacer takes all
        // of it.
        Spacer(Modifier.weight(0.3f))
        if (item != null) {
            val detailPronunciation = displayedPronunciation(item.pronunciation, learningSettings)
            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                radius = 28,
                Brush.linearGradient(
                    listOf(
                        if (dark) Color(0xFF2A2A2D) else Color.White.copy(alpha = 0.98f),
                        if (dark) Color(0xFF332F2A) else Color(0xFFFFF8EF),
                    ),
                ),
                if (dark) YueTheme.border else Color(0x22FF8C35),
            ) {
                CardsFocusItemContent(
                    item,
                    detailPronunciation,
                    dark,
                    onPlayItem,
                    isPracticeListening,
                    isPracticeScoring,
                    onStartPractice,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both arrows move through move(), which clamps the new index and may auto-play. The
            // enabled flags keep them inactive at the ends.
            DirectionArrowPill(
                direction = ArrowDirection.Previous,
                enabled = currentIndex > 0,
                onClick = { currentIndexState.move(pack, learningSettings, onPlayItem, -1) },
            )
            DirectionArrowPill(
                direction = ArrowDirection.Next,
                enabled = currentIndex < pack.items.lastIndex,
                onClick = { currentIndexState.move(pack, learningSettings, onPlayItem, 1) },
            )
        }
    }
}

// Focus-detail helpers for the cards screen: index state handling, moving
// between items (with optional auto-play), the per-card content, and a palette
// adjustment for dark mode.

private var MutableState<Int>.index: Int
    get() = value
    set(newValue) { value = newValue }

/**
 * Shifts the index by delta and clamps it into the pack. For example, with 4 items, index 3 plus 1
 * stays 3 and index 0 minus 1 stays 0. With auto-play on, the item at the resulting index is
 * spoken.
 */
private fun MutableState<Int>.move(
    pack: LearningPack,
    settings: LocalLearningSettings,
    onSpeak: (LearningItem) -> Unit,
    delta: Int
) {
    // Reads and writes go through the index extension property, which forwards to value, so the
    // MutableState is updated and observers of currentIndex recompose.
    index = (index + delta).coerceIn(0, pack.items.lastIndex)
    if (settings.autoPlayAudio) {
        // Speaks even when the clamp left the index unchanged, so a move past either end replays
        // the current card.
        pack.items.getOrNull(index)?.let(onSpeak)
    }
}

/**
 * Card body for the pack focus view: emoji, primary text, a pill-shaped pronunciation, secondary
 * text, an optional note, and the play and practice controls.
 */
@Composable
private fun CardsFocusItemContent(
    item: LearningItem,
    pronunciationText: String,
    dark: Boolean,
    onSpeak: (LearningItem) -> Unit,
    listening: Boolean,
    practiceLoading: Boolean,
    onPractice: (LearningItem) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(26.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A missing emoji falls back to the same "✦" used in the list card.
        Text(item.emoji ?: "✦", fontSize = 34.sp)
        Spacer(Modifier.height(18.dp))
        Text(
            item.primaryText,
            color = YueTheme.text,
            fontSize = 46.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(16.dp))
        // The pronunciation pill and its spacer are shown only for non-blank text. The 999.dp
        // radius clamps to a full capsule at any height.
        if (pronunciationText.isNotBlank()) {
            Text(
                pronunciationText,
                color = YueTheme.primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (dark) Color(0xFF2F2A23) else Color(0xFFFFF1E6))
                    .padding(horizontal = 18.dp, vertical = 8.dp)
            )
            Spacer(Modifier.height(18.dp))
        }
        Text(
            item.secondaryText,
            color = YueTheme.mutedText,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )
        item.note?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                color = YueTheme.mutedText,
                fontSize = 14.sp
            )
        }
        Spacer(Modifier.height(24.dp))
        SymbolActionPill(
            "▶",
            enabled = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = { onSpeak(item) }
        )
        Spacer(Modifier.height(10.dp))
        UnifiedVoicePracticeControl(
            isListening = listening,
            isScoring = practiceLoading,
            onClick = { onPractice(item) }
        )
    }
}

/**
 * In light mode the list is returned unchanged. In dark mode each channel becomes channel * 0.35
 * plus 0.06 (0.08 for blue), clamped to [0, 1], and alpha is forced to 1. For example, a full
 * channel 1.0 becomes 0.41 and a zero channel becomes 0.06.
 */
private fun adaptPaletteForDark(colors: List<Color>, dark: Boolean): List<Color> =
    if (!dark) colors else colors.map { color ->
        Color(
            red = (color.red * 0.35f + 0.06f).coerceIn(0f, 1f),
            green = (color.green * 0.35f + 0.06f).coerceIn(0f, 1f),
            blue = (color.blue * 0.35f + 0.08f).coerceIn(0f, 1f),
            alpha = 1f
        )
    }

/**
 * Header for the pack focus view: a back pill, centred title and position, an exit pill, and a
 * progress bar of current over total. For example, current 3 of 10 gives 0.3.
 */
@Composable
fun FocusHeaderBar(
    title: String,
    current: Int,
    total: Int,
    onBack: () -> Unit,
    onExitPack: () -> Unit
) {
    val copy = LocalAppCopy.current
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back returns to the pack list, while exit leaves the pack through the caller's
            // handler.
            NavPill(copy.listBack, onBack)
            Spacer(Modifier.weight(1f))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    title,
                    color = YueTheme.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black
                )
                // Shows the raw numbers as given; the caller passes a 1-based current, so an empty
                // pack shows "1 / 0".
                Text(
                    "$current / $total",
                    color = YueTheme.mutedText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.weight(1f))
            NavPill(copy.exit, onExitPack, textColor = YueTheme.mutedText)
        }
        // Position within the pack; an empty pack shows no progress
        val progress = remember(current, total) {
            { if (total == 0) 0f else current.toFloat() / total }
        }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(999.dp)),
            color = YueTheme.primary,
            trackColor = Color(0x1F000000)
        )
    }
}
