package com.elnoto.yueliuli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elnoto.yueliuli.content.LearningPack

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

data class CardsStudyItemPreviewUi(
    val id: String,
    val prompt: String,
    val answer: String,
    val hint: String?,
    val note: String?,
    val tags: List<CardsStudyItemTagUi>
)

/**
 * When built by buildCardsSeries, packs always holds exactly one pack, because empty series are
 * filtered out.
 */
data class CardsSeriesUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val emoji: String,
    val gradient: List<Color>,
    val packs: List<LearningPack>
)

/**
 * This holds the fallback title and subtitle plus the fixed styling for one predefined series.
 * buildCardsSeries uses it, and a series only appears when a pack shares its id.
 */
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
 * The ratio and the three counts are carried as given; nothing in this file checks that they agree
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

@Composable
fun CardsHomeScreen(
    nowLabel: String,
    packs: List<LearningPack>,
    flows: List<CardsFlowUi>,
    reviewSummary: CardsReviewSummaryUi,
    wordCollection: CardsWordCollectionUi,
    sentenceCollection: List<CardsShortSentenceUi>,
    onOpenStudy: () -> Unit,
    onOpenWordBook: () -> Unit,
    onStartWordPreviewReview: () -> Unit,
    onOpenWordCheck: () -> Unit,
    onStartSentencePreviewReview: () -> Unit,
    onContinuePack: (LearningPack) -> Unit,
    onStartLookup: () -> Unit,
    onStartCheck: () -> Unit,
    onStartWordCheck: (LearningPack) -> Unit,
    onStartReviewSession: () -> Unit,
    onStartFailedReviewSession: () -> Unit,
    onOpenDraftConversation: () -> Unit,
    onOpenPromptLibrary: () -> Unit,
    onOpenPackPreview: (LearningPack) -> Unit
) {
    // Every count and pack choice on this screen uses only the packs that pass packCountsForCards,
    // so an excluded pack never becomes the active pack or adds to formalPackCount.
    val formalPacks = packs.filter { packCountsForCards(it) }
    val wordPacks = formalPacks.filter { it.kind == LearningPackKind.WORD }
    // A pack in CURRENT status wins over any LATER one, whatever their order. Within a status, the
    // first in list order wins. The value is null when no counted pack is CURRENT or LATER, and
    // the cards below receive that null as activePack.
    val active = formalPacks.firstOrNull { packProgressStatus(it) == LearningPackProgressStatus.CURRENT }
        ?: formalPacks.firstOrNull { packProgressStatus(it) == LearningPackProgressStatus.LATER }
    // This counts the words in the collection list, not the number of word packs.
    val collectedWordCount = wordCollection.words.size
    val failedReviewCount = reviewSummary.failedCount
    val totalReviewCount = reviewSummary.totalCount
    // Both counts are fixed at zero here, so the hero and shelf cards always get zero whatever
    // drafts or templates exist.
    val draftConversationCount = 0
    val promptTemplateCount = 0

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        CardsVaultHeroCard(
            nowLabel = nowLabel,
            active = active,
            formalPackCount = formalPacks.size,
            failedReviewCount = failedReviewCount,
            totalReviewCount = totalReviewCount,
            draftConversationCount = draftConversationCount,
            onOpenDraftConversation = onOpenDraftConversation,
            onStartReviewSession = onStartReviewSession
        )

        CardsVaultShelfCard(
            wordCollection = wordCollection,
            sentenceCollection = sentenceCollection,
            promptTemplateCount = promptTemplateCount,
            wordPacks = wordPacks,
            failedReviewCount = failedReviewCount,
            totalReviewCount = totalReviewCount,
            activePack = active,
            onStartWordPreviewReview = onStartWordPreviewReview,
            onOpenWordCheck = onOpenWordCheck,
            onStartSentencePreviewReview = onStartSentencePreviewReview,
            onContinuePack = onContinuePack,
            onStartLookup = onStartLookup,
            onStartCheck = onStartCheck,
            onStartWordCheck = onStartWordCheck,
            onStartReviewSession = onStartReviewSession,
            onStartFailedReviewSession = onStartFailedReviewSession,
            onOpenPromptLibrary = onOpenPromptLibrary,
            onOpenPackPreview = onOpenPackPreview
        )

        CardsVaultCollectionDetailCard(
            wordCollection = wordCollection,
            sentenceCollection = sentenceCollection,
            promptTemplateCount = promptTemplateCount,
            collectedWordCount = collectedWordCount,
            formalPackCount = formalPacks.size,
            activePack = active,
            reviewSummary = reviewSummary,
            onOpenWordBook = onOpenWordBook,
            onOpenStudy = onOpenStudy,
            onStartReviewSession = onStartReviewSession,
            onOpenPromptLibrary = onOpenPromptLibrary
        )
    }
}

/**
 * This matches "拼音练习" followed by optional spaces, a slash, optional spaces and then any text to
 * the end.
 */
private val pinyinPackMetaHintPattern = Regex("拼音练习\\s*/\\s*.*")

/**
 * The order of this list is the display order of the predefined series from buildCardsSeries. Each
 * id must equal a LearningPack id exactly to pick up that pack.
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
 * fallbackSubtitle is used only for packs outside the predefined series that have a null
 * description.
 */
fun buildCardsSeries(
    packs: List<LearningPack>,
    fallbackSubtitle: String
): List<CardsSeriesUi> {
    // If two packs share an id, associateBy keeps the last one, so a definition series holds only
    // that one. The extra-series filter below keeps every duplicate, so each becomes its own
    // series.
    val packsById = packs.associateBy { it.id }
    // Each definition matches at most one pack, and only by exact id. A pack's non-blank title and
    // description override the definition's text, while a blank or missing value falls back to the
    // definition. The emoji and gradient always come from the definition.
    val seriesFromDefinitions = cardsSeriesDefinitions.map { definition ->
        val dbPack = packsById[definition.id]
        CardsSeriesUi(
            id = definition.id,
            title = dbPack?.title?.takeIf { it.isNotBlank() } ?: definition.title,
            subtitle = dbPack?.description?.takeIf { it.isNotBlank() } ?: definition.subtitle,
            emoji = definition.emoji,
            gradient = definition.gradient,
            packs = listOfNotNull(dbPack)
        )
    }
    // These ids decide which packs join a definition series and which become standalone series, so
    // adding a definition changes where an existing pack with that id appears.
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
    // Definition series come first, in the order of cardsSeriesDefinitions, then extra series in
    // the order of the input packs. Any series with no pack is dropped, so a definition whose id
    // matches no pack never shows up. For example, with 24 definitions and packs for only 3 of
    // those ids plus 2 unknown ids, the result has 5 series: the 3 matched ones, then the 2
    // extras.
    return (seriesFromDefinitions + extraSeries)
        .filter { it.packs.isNotEmpty() }
}
