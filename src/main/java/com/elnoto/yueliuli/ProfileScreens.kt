/*
 * Renders the profile tab and the pages it opens. ProfileTabScreen derives its overview text from
 * the loaded packs, learned keys and progress indices, and each settings row launches a save of
 * the current settings with one field changed; the new value shows only when it comes back in as
 * learningSettings. A page row calls onPageClick, and ProfilePageScreen then draws that page from
 * the packs, progress sets, achievements and support contact it is given. Page titles and privacy
 * texts are fixed per language in this file.
 */
package com.elnoto.yueliuli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.ContentLoadResult
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.AchievementStore
import com.elnoto.yueliuli.progress.LearningStatsCalculator
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.reminder.LearningReminderScheduler
import com.elnoto.yueliuli.subscription.ActivationCodeRepository
import com.elnoto.yueliuli.subscription.SubscriptionStatus
import kotlinx.coroutines.launch

/**
 * The profile tab: what the stores hold (no store keeps a day streak), the loaded content, the
 * pages, the settings and the membership. Every setting is saved as soon as it is tapped.
 */
@Composable
fun ProfileTabScreen(
    result: ContentLoadResult,
    learnedItems: Set<String>,
    progressIndices: Map<String, Int>,
    learningSettings: LocalLearningSettings,
    subscriptionStatus: SubscriptionStatus,
    progressStore: ProgressStore,
    reminderScheduler: LearningReminderScheduler,
    onPageClick: (ProfilePage) -> Unit,
    onMembershipClick: () -> Unit,
) {
    val copy = LocalAppCopy.current
    val en = copy.language.isEnglish
    val scope = rememberCoroutineScope()
    // Recomputed on each composition from all loaded packs and the learned keys.
    val stats = LearningStatsCalculator.calculate(result.packs, learnedItems)
    // Launches one save per tap in this screen's scope; the row keeps its old value until new
    // settings arrive as learningSettings.
    val save = { settings: LocalLearningSettings -> scope.launch { saveLearningSettings(progressStore, settings) } }
    // Turns a flag into the copy's on or off label.
    fun onOff(value: Boolean) = if (value) copy.on else copy.off
    // Counts total packs, cards packs, vocab flash packs and audio clips for the content card.
    val loaded = copy.loadedOverview(
        stats.packCount,
        result.packs.count { it.kind == LearningPackKind.Cards },
        result.packs.count { it.kind == LearningPackKind.VocabFlash },
        stats.audioCount,
    )
    // A plain scrolling column: the tab is short, and every row stays composed.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp, 18.dp, 20.dp, 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(copy.my, color = YueTheme.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // progressIndices.size counts the packs with a stored position, shown as packs opened.
        ProfileTextCard(
            copy.learningOverview,
            "${copy.mastered} ${stats.learnedCount} ${copy.words} · ${copy.opened} ${progressIndices.size} ${copy.packsUnit}",
        )
        // Load parse errors are added as a second line only when there are any.
        ProfileTextCard(copy.contentOverview, if (result.errors.isEmpty()) loaded else "$loaded\n${copy.parseErrors(result.errors.size)}")
        SectionTitle(copy.quickAccess, null)
        // The first four ProfilePage entries in declaration order are quick access and the rest go
        // under about and support, so reordering the enum moves rows between the two sections;
        // these rows show no value text.
        ProfilePage.entries.take(4).forEach { ProfileRow(it.title(en), "") { onPageClick(it) } }
        SectionTitle(copy.settings, null)
        val language = if (learningSettings.displayLanguage.isEnglish) copy.english else copy.simplifiedChinese
        // Each settings row saves a copy of the current settings with one field flipped; the
        // language flips through toggled().
        ProfileRow(copy.displayLanguage, language) { save(learningSettings.copy(displayLanguage = learningSettings.displayLanguage.toggled())) }
        ProfileRow(copy.showJyutping, onOff(learningSettings.showJyutping)) { save(learningSettings.copy(showJyutping = !learningSettings.showJyutping)) }
        ProfileRow(copy.toneNumbers, onOff(learningSettings.showToneNumbers)) { save(learningSettings.copy(showToneNumbers = !learningSettings.showToneNumbers)) }
        ProfileRow(copy.autoPlayAudio, onOff(learningSettings.autoPlayAudio)) { save(learningSettings.copy(autoPlayAudio = !learningSettings.autoPlayAudio)) }
        // Switching the reminder off also cancels the one already scheduled.
        ProfileRow(copy.learningReminder, onOff(learningSettings.learningReminder)) {
            scope.launch {
                // This row goes through a separate save that also takes the reminder scheduler,
                // unlike the plain save above.
                saveLearningSettingsAndReminder(progressStore, learningSettings.copy(learningReminder = !learningSettings.learningReminder), reminderScheduler)
            }
        }
        // The membership label is not taken from AppCopy; its value is the status message, and a
        // tap calls onMembershipClick.
        ProfileRow(if (en) "Membership" else "会员状态", subscriptionStatus.statusMessage, onMembershipClick)
        SectionTitle(copy.aboutSupport, null)
        // Every entry after the first four, in declaration order.
        ProfilePage.entries.drop(4).forEach { ProfileRow(it.title(en), "") { onPageClick(it) } }
    }
}

/**
 * One page of the profile tab, with a back action. Favorites and the review plan list items under
 * their pack, and a tap opens that pack.
 */
@Composable
fun ProfilePageScreen(
    page: ProfilePage,
    packs: List<LearningPack>,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    progressIndices: Map<String, Int>,
    recentPackIds: List<String>,
    learningSettings: LocalLearningSettings,
    achievementStore: AchievementStore,
    activationRepository: ActivationCodeRepository,
    onBack: () -> Unit,
    onPackClick: (LearningPack) -> Unit,
) {
    val copy = LocalAppCopy.current
    val en = copy.language.isEnglish
    // Collected as state, so the list updates as achievements unlock.
    val achievements by achievementStore.achievements.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // Only the review plan page uses the plan-specific back label.
            NavPill(if (page == ProfilePage.ReviewPlan) copy.planBack else copy.back, onBack)
            Spacer(Modifier.height(14.dp))
            Text(page.title(en), color = YueTheme.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        when (page) {
            // An unlocked achievement gets a gradient from its own color at 20% alpha into the
            // surface color; a locked one passes no brush.
            ProfilePage.Achievements -> items(achievements) { achievement ->
                val id = achievement.id
                val state = if (achievement.isUnlocked) (if (en) "Unlocked" else "已解锁") else (if (en) "Locked" else "未解锁")
                ProfileTextCard(
                    "${id.emoji} ${if (en) id.titleEn else id.title}",
                    "${if (en) id.descriptionEn else id.description} · $state",
                    if (achievement.isUnlocked) Brush.linearGradient(listOf(Color(id.colorLong).copy(alpha = 0.2f), YueTheme.surface)) else null,
                )
            }
            ProfilePage.Favorites, ProfilePage.ReviewPlan -> {
                // Favorites read the favorite keys and the review plan the learned keys; both are
                // packId:itemId sets.
                val keys = if (page == ProfilePage.Favorites) favoriteItems else learnedItems
                // Packs keep their load order and items their pack order, and packs with no
                // matching key are dropped; e.g. favorites {a:1, a:3} with pack a of items 1, 2, 3
                // give one group holding items 1 and 3.
                val groups = packs.map { pack -> pack to pack.items.filter { "${pack.id}:${it.id}" in keys } }.filter { it.second.isNotEmpty() }
                // The empty card shows in place of the list when no pack has a matching item.
                if (groups.isEmpty()) item { EmptyLearningCard() }
                items(groups) { (pack, packItems) ->
                    val lines = packItems.joinToString("\n") { item ->
                        listOf(item.primaryText, displayedPronunciation(item.pronunciation, learningSettings), item.secondaryText)
                            .filter { it.isNotBlank() }.joinToString(" · ")
                    }
                    // Each item is one line of its non-blank parts joined by " · ", with the
                    // pronunciation shaped by the display settings; tapping the card opens the
                    // pack.
                    ProfileTextCard(pack.title, lines) { onPackClick(pack) }
                }
            }
            ProfilePage.History -> {
                // History follows the recent-ids order and skips ids with no loaded pack; a pack
                // with no stored position gets -1.
                val entries = recentPackIds.mapNotNull { id -> packs.find { it.id == id } }.map { pack ->
                    PackHistoryEntry(pack, progressIndices[pack.id] ?: -1, pack.items.count { "${pack.id}:${it.id}" in learnedItems })
                }
                if (entries.isEmpty()) item { EmptyLearningCard() }
                items(entries) { entry ->
                    Text(copy.itemCountLearned(entry.pack.items.size, entry.learnedCount), color = YueTheme.mutedText, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    ProgressPackCard(entry.pack, learnedItems, entry.progressIndex) { onPackClick(entry.pack) }
                }
            }
            // A blank contact value falls back to a notice, in the current language, that no
            // support contact is set.
            ProfilePage.Feedback -> item {
                val supportValue = activationRepository.supportContactValue()
                ProfileTextCard(
                    if (en) "Contact support" else "联系客服",
                    when {
                        supportValue.isNotBlank() -> "${activationRepository.supportContactLabel()}：$supportValue"
                        en -> "No support contact is configured yet."
                        else -> "请先配置客服方式"
                    },
                )
            }
            ProfilePage.About -> item {
                // The app name comes from the string resources; the version text is fixed per
                // language.
                ProfileTextCard(stringResource(R.string.app_name), if (en) "Version 1.0.2 (build 3)" else "版本 1.0.2（构建 3）")
            }
            // Each privacy pair becomes one card, title then body.
            ProfilePage.Privacy -> items(if (en) PRIVACY_EN else PRIVACY_ZH) { ProfileTextCard(it.first, it.second) }
        }
    }
}

// What the app sends, as RemoteAnalytics, ActivationCodeRepository and TranslationService send it.
private val PRIVACY_ZH = listOf(
    "启动报告" to "每次启动时发送到 api.analytics-backend.example：设备标识（Android ID）、设备厂商与型号、Android 版本、应用版本 1.0.2（3）、会员等级和系统语言。",
    "使用事件" to "使用事件只在配置了 PostHog 密钥时发送；此版本未配置，不发送。",
    "会员激活" to "启动时查询会员状态，发送到 api.activation.example：设备标识、渠道、平台和应用版本；兑换激活码时另发送该激活码。",
    "翻译" to "要翻译的文字发送到 api.translation.example。",
    "本机数据" to "学习进度、收藏、设置和成就只保存在本机。",
)

/**
 * Matches PRIVACY_ZH pair for pair in the same order, so both languages show the same sections.
 */
private val PRIVACY_EN = listOf(
    "Startup report" to "Sent to api.analytics-backend.example at each start: a device id (Android ID), device maker and model, Android version, app version 1.0.2 (3), membership tier and system language.",
    "Usage events" to "Usage events are sent only when a PostHog key is configured; this build has none, so none are sent.",
    "Membership" to "At start the membership status is checked with api.activation.example, sending the device id, channel, platform and app version; redeeming a code also sends that code.",
    "Translation" to "Text you translate is sent to api.translation.example.",
    "On this device" to "Progress, favorites, settings and achievements stay on this device.",
)

// No AppCopy strings exist for the page titles, so both languages are written here.
private fun ProfilePage.title(en: Boolean): String = when (this) {
    ProfilePage.Achievements -> if (en) "Achievements" else "成就"
    ProfilePage.Favorites -> if (en) "Favorites" else "收藏"
    ProfilePage.History -> if (en) "History" else "学习记录"
    ProfilePage.ReviewPlan -> if (en) "Review Plan" else "复习计划"
    ProfilePage.Feedback -> if (en) "Feedback" else "意见反馈"
    ProfilePage.About -> if (en) "About" else "关于"
    ProfilePage.Privacy -> if (en) "Privacy" else "隐私说明"
}

@Composable
private fun ProfileRow(label: String, value: String, onClick: () -> Unit) {
    // Label and value split the row equally through weight 1f each, with the value right-aligned
    // before the chevron.
    AppCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = YueTheme.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(value, Modifier.weight(1f), color = YueTheme.mutedText, fontSize = 13.sp, textAlign = TextAlign.End)
            Text("›", color = YueTheme.mutedText, fontSize = 18.sp)
        }
    }
}

@Composable
private fun ProfileTextCard(title: String, body: String, brush: Brush? = null, onClick: (() -> Unit)? = null) {
    // The card is clickable only when onClick is given; brush is passed straight through to
    // AppCard.
    AppCard(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier), brush = brush) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = YueTheme.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(body, color = YueTheme.mutedText, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}
