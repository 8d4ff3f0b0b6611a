/*
 * Renders the pack library list and the study screen for a single learning pack with Jetpack
 * Compose. The library turns each pack into a tinted card whose emoji and gradient come from
 * keyword matching and whose bar shows learned items over total. PackDetail keeps the
 * pronunciation-practice and reminder state and a remembered speech recognizer, and hands play,
 * learned, favorite, progress and practice callbacks to the layout chosen by pack kind. Those
 * callbacks write to ProgressStore under "packId:itemId" keys and send analytics events. Playback
 * prefers an item's recorded audio and falls back to text-to-speech. The private top-level helpers
 * perform similar practice, reminder and toggle steps on MutableState holders passed in
 * explicitly.
 */
package com.elnoto.yueliuli

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elnoto.yueliuli.analytics.Analytics
import com.elnoto.yueliuli.analytics.analyticsTextValueOrHash
import com.elnoto.yueliuli.audio.AndroidAudioPlayer
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer
import com.elnoto.yueliuli.content.LearningAudio
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.practice.AndroidSpeechPracticeRecognizer
import com.elnoto.yueliuli.practice.PracticeRecognizerState
import com.elnoto.yueliuli.practice.PronunciationScore
import com.elnoto.yueliuli.practice.PronunciationScorer
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.reminder.LearningReminderScheduler
import com.elnoto.yueliuli.ui.components.PronunciationResultSheet
import com.elnoto.yueliuli.ui.components.UnifiedVoicePracticeControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows a header card with the title, subtitle and pack count, then one card per pack in list
 * order. The caller supplies the learned keys, so the counts follow whatever set it passes, and
 * nothing here writes progress.
 */
@Composable
fun ModulePackLibraryScreen(
    title: String,
    subtitle: String,
    packs: List<LearningPack>,
    learnedItems: Set<String>,
    onBack: () -> Unit,
    onPackClick: (LearningPack) -> Unit
) {
    // LocalAppCopy supplies the localized labels, and its language also picks the English or
    // Chinese suffix for the pack count below.
    val copy = LocalAppCopy.current
    // Dark mode is read from the system setting here, and on this screen it only affects the
    // header gradient.
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    // The bottom content padding is larger than the side padding (96 dp against 20 dp), so the
    // last card can scroll up past the lower edge of the screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(YueTheme.studyPageBackground()).statusBarsPadding(),
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The whole header is one lazy item, so the back pill, the spacer and the card scroll
        // together as a single block.
        item {
            NavPill(copy.back, onBack)
            Spacer(Modifier.height(14.dp))
            // The header uses a fixed peach-to-pink gradient, darkened in dark mode by the same
            // palette function the pack cards use.
            AppCard(
                modifier = Modifier.fillMaxWidth(),
                radius = 26,
                brush = Brush.linearGradient(
                    adaptPackPaletteForDark(listOf(Color(0xFFFFF7ED), Color(0xFFFFE8F0)), isDark)
                )
            ) {
                Column(
                    Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(title, color = YueTheme.text, fontSize = 34.sp, fontWeight = FontWeight.Black)
                    Text(subtitle, color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // With 3 packs, this gives "3 packs" in English and "3 个内容包" otherwise.
                    val unitPack = if (copy.language.isEnglish) " packs" else " 个内容包"
                    Text("${packs.size}$unitPack", color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        // Pack ids serve as lazy keys. Compose requires keys to be unique within a list, so two
        // packs with the same id fail at runtime. Keys also keep a row's state attached to its
        // pack when the list reorders.
        items(packs.size, key = { packs[it].id }) { index ->
            PackLibraryItem(packs, index, onPackClick, learnedItems)
        }
    }
}

/**
 * Card for one pack. It picks the visual, adapts the gradient to dark mode, derives readable text
 * colours from that adapted gradient, and makes the whole card a single click target.
 */
@Composable
private fun ModulePackLibraryCard(
    pack: LearningPack,
    learnedCount: Int,
    onClick: () -> Unit
) {
    val visual = packVisual(pack)
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    val adaptedGradient = adaptPackPaletteForDark(visual.gradient, isDark)
    // 渐变首色偏亮时用深色文字，否则用主题文字颜色；没有颜色时按是否深色模式决定
    val gradientLead = adaptedGradient.firstOrNull()
    // In light mode, the airport style's start colour 0xFFEAF4FF has a luminance of about 0.89,
    // which is above 0.55, so the fixed dark slate text is used. In dark mode the same colour
    // becomes about (0.38, 0.40, 0.43), with a luminance near 0.13, so the theme text is used.
    // Only the first stop is tested; the end colour never affects the choice, and the !isDark
    // fallback applies only to an empty gradient.
    val isLightPalette = if (gradientLead != null) gradientLead.luminance() > 0.55f else !isDark
    val titleColor = if (isLightPalette) Color(0xFF0F172A) else YueTheme.text
    // On dark palettes, body text is the theme text colour at 82% opacity, a little softer than
    // the title.
    val bodyColor = if (isLightPalette) Color(0xFF334155) else YueTheme.text.copy(alpha = 0.82f)
    // The card is filled with the adapted palette, so the gradient the user sees is the same one
    // the text-colour decision was based on.
    AppCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        radius = 20,
        brush = Brush.linearGradient(adaptedGradient)
    ) {
        PackCardContent(isDark, learnedCount, pack, visual, titleColor, bodyColor)
    }
}

// One row of the pack library: the pack's card with its learned item count; a tap opens the pack.
@Composable
private fun PackLibraryItem(
    packs: List<LearningPack>,
    index: Int,
    onPackClick: (LearningPack) -> Unit,
    learnedItems: Set<String>
) {
    val pack = packs[index]
    // The learned count is recomputed from the whole set on every composition of this row. For
    // pack "p1", item "a" is looked up as "p1:a", so keys belonging to other packs never count
    // here.
    ModulePackLibraryCard(pack, pack.items.count { it.learningKey(pack.id) in learnedItems }) { onPackClick(pack) }
}

/**
 * Visual style for a pack card. The emoji sits in the white circle, the gradient holds the card
 * colours (packVisualThemed always gives two: start, then end), and the accent colours the
 * progress bar and the count text.
 */
private data class PackVisual(
    val emoji: String,
    val gradient: List<Color>,
    val accent: Color
)

/**
 * Lays out one card row: the emoji badge, a weighted middle column with the title, an optional
 * description and a progress bar, and the learned/total count at the end.
 */
@Composable
private fun PackCardContent(
    isDark: Boolean,
    learnedCount: Int,
    pack: LearningPack,
    visual: PackVisual,
    titleColor: Color,
    descriptionColor: Color
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The badge is translucent white, at 16% opacity in dark mode and 76% in light mode, so
        // the card gradient shows through and tints it.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = if (isDark) 0.16f else 0.76f)),
            contentAlignment = Alignment.Center
        ) {
            Text(visual.emoji, fontSize = 22.sp)
        }
        // weight(1f) gives the text column the space left after the fixed 52 dp badge and the
        // count text, so a long title wraps instead of pushing the count off the card.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(pack.title, color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // Null, empty and whitespace-only descriptions are all skipped. Any other description
            // is capped at two lines.
            pack.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = descriptionColor, fontSize = 13.sp, maxLines = 2)
            }
            // For an empty pack, 0 divided by 0f would give NaN, hence the 0 fallback. For 3
            // learned items out of 12, the bar is filled to 0.25.
            LinearProgressIndicator(
                progress = { if (pack.items.isEmpty()) 0f else learnedCount / pack.items.size.toFloat() },
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(999.dp)),
                color = visual.accent,
                trackColor = Color(0x1F000000)
            )
        }
        // Shown as, for example, "3/12". It reads the same learnedCount as the bar above, so the
        // text and the bar always agree.
        Text(
            "${learnedCount}/${pack.items.size}",
            color = visual.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black
        )
    }
}

// Darkens each palette color for dark theme; light theme keeps the palette as is.
private fun adaptPackPaletteForDark(light: List<Color>, isDark: Boolean): List<Color> {
    // In light mode the input list is returned as is.
    if (!isDark) return light
    // Each channel is scaled to 35% and lifted by a small floor: 0.06, or 0.08 for blue, which
    // gives a faint blue cast. White becomes about (0.41, 0.41, 0.43) and black about (0.06, 0.06,
    // 0.08). For inputs within 0..1 the results stay within 0.06..0.43, so coerceIn only matters
    // for out-of-range channels. Alpha is forced to 1, so translucent palette colours come out
    // opaque.
    return light.map { c ->
        Color(
            red = (c.red * 0.35f + 0.06f).coerceIn(0f, 1f),
            green = (c.green * 0.35f + 0.06f).coerceIn(0f, 1f),
            blue = (c.blue * 0.35f + 0.08f).coerceIn(0f, 1f),
            alpha = 1f
        )
    }
}

// Picks the emoji and colours for a pack. Card packs always get the card style; otherwise
// the first topic keyword found in the lowercased id, title and description wins, and packs
// without a known topic fall back to a style for their kind.
private fun packVisual(pack: LearningPack): PackVisual {
    // The id, title and description are joined with spaces before searching, so a keyword below
    // can match in any of the three fields. Lowercasing only changes Latin letters; the Chinese
    // keywords match as written.
    val text = buildString {
        append(pack.id.lowercase())
        append(' ')
        append(pack.title.lowercase())
        append(' ')
        append(pack.description.orEmpty().lowercase())
    }
    // Branches are tried from top to bottom, and matching is plain substring search, so order
    // settles overlaps. A pack mentioning both "airport" and "hotel" gets the airport style, and
    // any text containing "bus" anywhere takes the transport style. The Cards check comes first,
    // so card packs ignore keywords. Phrases and Dialogues get their kind style only when no
    // keyword matched.
    return when {
        pack.kind == LearningPackKind.Cards -> packVisualThemed("🏷", Color(0xFFFF8C35), Color(0xFFFFF0F6), Color(0xFFFFE8F0))
        text.contains("airport") || text.contains("机场") -> packVisualThemed("✈️", Color(0xFF4A90E2), Color(0xFFEAF4FF), Color(0xFFDFF0FF))
        text.contains("bank") || text.contains("银行") -> packVisualThemed("🏦", Color(0xFF3F7C58), Color(0xFFEDF8F0), Color(0xFFE2F2E8))
        text.contains("restaurant") || text.contains("茶餐厅") || text.contains("餐厅") || text.contains("点餐") -> packVisualThemed("🍜", Color(0xFFC77D2B), Color(0xFFFFF4E7), Color(0xFFFFEAD6))
        text.contains("clinic") || text.contains("doctor") || text.contains("pharmacy") || text.contains("诊所") || text.contains("医生") || text.contains("药房") -> packVisualThemed("🏥", Color(0xFFD95C5C), Color(0xFFFFEFEF), Color(0xFFFFE2E2))
        text.contains("mtr") || text.contains("metro") || text.contains("bus") || text.contains("taxi") || text.contains("地铁") || text.contains("巴士") || text.contains("的士") -> packVisualThemed("🚇", Color(0xFF4F6BD8), Color(0xFFEEF2FF), Color(0xFFE2EAFF))
        text.contains("hotel") || text.contains("酒店") -> packVisualThemed("🏨", Color(0xFF7A56C5), Color(0xFFF3EEFF), Color(0xFFEAE1FF))
        text.contains("office") || text.contains("职场") || text.contains("办公室") -> packVisualThemed("💼", Color(0xFF5B7CFA), Color(0xFFEEF3FF), Color(0xFFE1EBFF))
        text.contains("shopping") || text.contains("mall") || text.contains("便利店") || text.contains("购物") || text.contains("街市") -> packVisualThemed("🛍️", Color(0xFFDA6C8F), Color(0xFFFFF0F5), Color(0xFFFFE5EE))
        text.contains("phone") || text.contains("电话") -> packVisualThemed("📞", Color(0xFF1F9D8B), Color(0xFFEAFBF7), Color(0xFFDDF6F1))
        text.contains("date") || text.contains("约会") || text.contains("朋友") || text.contains("邻居") || text.contains("问候") || text.contains("介绍") -> packVisualThemed("💞", Color(0xFFE06B8B), Color(0xFFFFEFF4), Color(0xFFFFE2EB))
        text.contains("emergency") || text.contains("投诉") || text.contains("complaint") || text.contains("紧急") -> packVisualThemed("🚨", Color(0xFFE05A47), Color(0xFFFFF0EC), Color(0xFFFFE3DB))
        text.contains("weather") || text.contains("天气") -> packVisualThemed("⛅", Color(0xFF4FA7C8), Color(0xFFEDF9FF), Color(0xFFE1F3FA))
        pack.kind == LearningPackKind.Phrases -> packVisualThemed("💬", Color(0xFF2F8FBF), Color(0xFFECF7FF), Color(0xFFE6F7FC))
        pack.kind == LearningPackKind.Dialogues -> packVisualThemed("🎭", Color(0xFF2FA36B), Color(0xFFEBFBF3), Color(0xFFE4F9F0))
        else -> packVisualThemed("✦", Color(0xFFFF8C35), Color.White, Color(0xFFFFF8EF))
    }
}

/**
 * Wraps the style arguments into a PackVisual. The accent comes first here but last in the data
 * class, and start and end become the two gradient stops.
 */
private fun packVisualThemed(emoji: String, accent: Color, start: Color, end: Color) =
    PackVisual(emoji, listOf(start, end), accent)

// Detail screen for a learning pack: holds practice and reminder state, starts the lesson effect,
// wires the speech recognizer and permission launchers, and shows the layout for the pack kind.
@Composable
fun PackDetail(
    pack: LearningPack,
    onBack: () -> Unit,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    progressStore: ProgressStore,
    reminderScheduler: LearningReminderScheduler,
    audioPlayer: AndroidAudioPlayer,
    speechPlayer: AndroidSpeechPlayer,
    playbackMessage: String?,
    onPlaybackMessage: (String?) -> Unit,
    onPlayAudio: (LearningAudio) -> Unit,
    analytics: Analytics,
    onPracticeScored: (Int) -> Unit = {},
) {
    // The composition's context is used for the permission check. The recognizer is given the
    // application context instead.
    val context = LocalContext.current
    // This scope is tied to the composition. Progress writes and analytics launched in it are
    // cancelled if the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // The item being practised. The recognizer callbacks read it when a result arrives, so it must
    // be set before start is called, as startPractice does.
    var activePracticeItem by remember { mutableStateOf<LearningItem?>(null) }
    // Holds one status line at a time; each practice outcome (unavailable, no permission, error,
    // scored) overwrites the previous one.
    var practiceMessage by remember { mutableStateOf<String?>(null) }
    // Drives the listening and scoring flags passed to every layout. Both the recognizer's state
    // callback and the local handlers write it.
    var practiceState by remember { mutableStateOf(PracticeRecognizerState.Idle) }
    // A non-null score opens the result sheet at the end of this function, and setting it back to
    // null closes the sheet.
    var practiceScore by remember { mutableStateOf<PronunciationScore?>(null) }
    // Set by the learned toggle and by the notification permission result. The layouts receive it
    // alongside the playback and practice messages.
    var reminderMessage by remember { mutableStateOf<String?>(null) }
    // Runs once per pack id, so opening a pack stores index 0 if it has none yet and logs one
    // lesson start, but recomposition of the same pack does neither.
    LaunchedEffect(pack.id) {
        progressStore.updateProgressIndex(pack.id, 0)
        analytics.track(
            name = "lesson_started",
            parameters = mapOf(
                "pack_id" to pack.id,
                "module" to pack.kind.analyticsModuleName(),
                "source" to "pack_detail",
            ),
        )
    }
    // Keyed on context, so the recognizer lives as long as that context stays the same. Its three
    // callbacks take, in order, a transcript, an error message and a new state, and each one
    // writes Compose state. The DisposableEffect below destroys this instance.
    val practiceRecognizer = remember(context) {
        AndroidSpeechPracticeRecognizer(
            context.applicationContext,
            { transcript ->
                practiceState = PracticeRecognizerState.Idle
                // Read when the callback runs, not when it was created, so the result is scored
                // against the item most recently set by startPractice.
                val item = activePracticeItem
                if (item == null) {
                    practiceMessage = "当前没有可评估的句子。"
                    analytics.track(
                        name = "pronunciation_practice_failed",
                        parameters = mapOf("reason" to "missing_active_item"),
                    )
                } else {
                    // Scores the transcript against the item's primaryText. onPracticeScored
                    // receives the numeric score, and the non-null score also opens the result
                    // sheet.
                    practiceScore = PronunciationScorer.score(
                        expected = item.primaryText,
                        recognized = transcript,
                    )
                    practiceMessage = "评估结果已生成。"
                    // practiceScore is a delegated state property, so it cannot be smart-cast and
                    // is read back with ?.let.
                    practiceScore?.let { onPracticeScored(it.score) }
                    analytics.track(
                        name = "pronunciation_practice_completed",
                        parameters = mapOf("has_active_item" to "true"),
                    )
                }
            },
            { message ->
                practiceState = PracticeRecognizerState.Idle
                // The recognizer's text is appended to a fixed prefix, so the wording shown
                // depends on what the recognizer reports.
                practiceMessage = "语音评估暂不可用：$message"
                analytics.track(
                    name = "pronunciation_practice_failed",
                    parameters = mapOf("reason" to "recognition_error"),
                )
            },
            { state ->
                practiceState = state
            },
        )
    }
    // Receives the result of the RECORD_AUDIO request launched from startPractice. On grant, it
    // resumes that practice with the item stored before the launch.
    val microphonePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // If no item is active when the grant arrives, nothing starts and no event is sent.
            activePracticeItem?.let { item ->
                analytics.track(
                    name = "pronunciation_practice_started",
                    parameters = mapOf("permission_requested" to "true"),
                )
                // State becomes Processing before start, as in startPractice. Any later state
                // change comes from the recognizer's state callback.
                practiceState = PracticeRecognizerState.Processing
                practiceRecognizer.start(expected = item.primaryText, hints = listOf(item.primaryText, item.pronunciation))
            }
        } else {
            practiceState = PracticeRecognizerState.Idle
            practiceMessage = "需要麦克风权限才能进行语音评估。"
            analytics.track(
                name = "pronunciation_practice_failed",
                parameters = mapOf("reason" to "microphone_permission_denied"),
            )
        }
    }
    // Launched from toggleLearned when the scheduler declined. The && short-circuits, so
    // recordLearningActivity runs only when permission was granted, and a false result from it
    // also gives the not-enabled message.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        reminderMessage = if (granted && reminderScheduler.recordLearningActivity()) {
            "已安排学习提醒。"
        } else {
            "未开启学习提醒通知。"
        }
    }

    // Destroys the recognizer when this screen leaves composition, or when a change of context
    // replaces it with a new instance.
    DisposableEffect(practiceRecognizer) {
        onDispose {
            practiceRecognizer.destroy()
        }
    }

    // Each tap first resets the message and the score, then sends the started event with
    // permission_requested=false before checking availability. On a device without recognition,
    // one tap therefore logs both a started event and a failed event.
    fun startPractice(item: LearningItem) {
        activePracticeItem = item
        practiceMessage = null
        practiceScore = null
        analytics.track(
            name = "pronunciation_practice_started",
            parameters = mapOf("permission_requested" to "false"),
        )
        if (!practiceRecognizer.isAvailable()) {
            practiceMessage = "当前设备暂不支持本地中文语音识别。"
            analytics.track(
                name = "pronunciation_practice_failed",
                parameters = mapOf("reason" to "speech_recognition_unavailable"),
            )
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is already held, so recognition starts at once. The hints passed include
            // both the characters and the pronunciation text.
            practiceState = PracticeRecognizerState.Processing
            practiceRecognizer.start(expected = item.primaryText, hints = listOf(item.primaryText, item.pronunciation))
        } else {
            // Otherwise the flow continues in microphonePermissionLauncher's callback, which reads
            // the activePracticeItem set above.
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // learned is the new value. Inside the coroutine the store is written before the event is
    // sent, and the reminder logic runs only when an item is marked as learned.
    fun toggleLearned(item: LearningItem, learned: Boolean) {
        scope.launch {
            val key = item.learningKey(pack.id)
            progressStore.setLearned(key, learned)
            analytics.track(
                name = "knowledge_point_checked",
                parameters = mapOf(
                    "pack_id" to pack.id,
                    "module" to pack.kind.analyticsModuleName(),
                    "item_id" to item.id,
                    "learned" to learned.toString(),
                ),
            )
            if (learned) {
                // A true return means a reminder was arranged. Otherwise, when the learning
                // reminder setting is on, notification permission is requested, and its callback
                // asks the scheduler again. With the setting off, no message is shown.
                if (reminderScheduler.recordLearningActivity()) {
                    reminderMessage = "已安排学习提醒。"
                } else if (learningSettings.learningReminder) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    // favorite is the new value. Unlike toggleLearned, this touches no reminder state.
    fun toggleFavorite(item: LearningItem, favorite: Boolean) {
        scope.launch {
            progressStore.setFavorite(
                itemKey = item.learningKey(pack.id),
                favorite = favorite,
            )
            analytics.track(
                name = "knowledge_point_favorited",
                parameters = mapOf(
                    "pack_id" to pack.id,
                    "module" to pack.kind.analyticsModuleName(),
                    "item_id" to item.id,
                    "favorite" to favorite.toString(),
                ),
            )
        }
    }

    // Passed to the layouts as their viewed or progress callback. Each call launches its own
    // coroutine, so several writes can be in flight when items scroll past quickly.
    fun recordItemProgress(item: LearningItem) {
        scope.launch {
            // indexOfFirst gives -1 when the item is not in this pack; the store ignores it, as
            // the index only moves forward.
            progressStore.updateProgressIndex(pack.id, pack.items.indexOfFirst { it.id == item.id })
        }
    }

    // Stops both players, since either one may be playing. Only the conversation layout receives
    // this callback.
    fun stopPlayback() {
        audioPlayer.stop()
        speechPlayer.stop()
    }

    // Phrases and Dialogues share the conversation layout, Cards falls through to else, and Basics
    // gets no favorite callback. Only the conversation layout gets a completion-aware play
    // callback; the others use playItem, which passes no completion. The :: references resolve to
    // the local functions above, which shadow the top-level private functions with the same names.
    when (pack.kind) {
        LearningPackKind.Basics -> BasicsPackDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isListeningForPractice = practiceState == PracticeRecognizerState.Listening,
            isProcessingPractice = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = { playItem(audioPlayer, speechPlayer, analytics, pack, scope, progressStore, it, onPlaybackMessage) },
            onToggleLearned = ::toggleLearned,
            onRecordItemProgress = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
        LearningPackKind.Phrases,
        LearningPackKind.Dialogues -> ConversationPackDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isPracticeListening = practiceState == PracticeRecognizerState.Listening,
            isPracticeScoring = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = { item, done -> playItemWithCompletion(audioPlayer, speechPlayer, analytics, pack, scope, progressStore, item, onPlaybackMessage, done) },
            onStopPlayback = ::stopPlayback,
            onToggleLearned = ::toggleLearned,
            onToggleFavorite = ::toggleFavorite,
            onItemViewed = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
        LearningPackKind.VocabFlash -> VocabFlashStudyDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isListeningForPractice = practiceState == PracticeRecognizerState.Listening,
            isProcessingPractice = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = { playItem(audioPlayer, speechPlayer, analytics, pack, scope, progressStore, it, onPlaybackMessage) },
            onToggleLearned = ::toggleLearned,
            onToggleFavorite = ::toggleFavorite,
            onRecordItemProgress = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
        // Poetry alone also receives onPlayAudio, passed through untouched from the caller rather
        // than routed through playItem.
        LearningPackKind.Poetry -> PoetryPackDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isPracticeListening = practiceState == PracticeRecognizerState.Listening,
            isPracticeScoring = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = { playItem(audioPlayer, speechPlayer, analytics, pack, scope, progressStore, it, onPlaybackMessage) },
            onPlayAudio = onPlayAudio,
            onToggleLearned = ::toggleLearned,
            onToggleFavorite = ::toggleFavorite,
            onItemViewed = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
        else -> CardsPackDetail(
            pack = pack,
            onBack = onBack,
            learnedItems = learnedItems,
            favoriteItems = favoriteItems,
            learningSettings = learningSettings,
            playbackMessage = playbackMessage,
            practiceMessage = practiceMessage,
            isPracticeListening = practiceState == PracticeRecognizerState.Listening,
            isPracticeScoring = practiceState == PracticeRecognizerState.Processing,
            reminderMessage = reminderMessage,
            onPlayItem = { playItem(audioPlayer, speechPlayer, analytics, pack, scope, progressStore, it, onPlaybackMessage) },
            onToggleLearned = ::toggleLearned,
            onToggleFavorite = ::toggleFavorite,
            onItemViewed = ::recordItemProgress,
            onStartPractice = ::startPractice,
        )
    }

    // The sheet shows whenever a score exists. Retry clears the score and reruns startPractice
    // with the last item, which resets the message and repeats the availability and permission
    // checks. If no item is active, Retry only closes the sheet.
    practiceScore?.let { score ->
        PronunciationResultSheet(
            score = score,
            onRetry = {
                practiceScore = null
                activePracticeItem?.let { item -> startPractice(item) }
            },
            onDismiss = { practiceScore = null },
        )
    }
}

// Lesson view of a Basics pack: every item in order with play, learned and practice actions, and
// no favorite toggle. Back returns to the course path; an item counts as viewed once it is shown.
@Composable
fun BasicsPackDetail(
    pack: LearningPack,
    onBack: () -> Unit,
    learnedItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String?,
    practiceMessage: String?,
    isListeningForPractice: Boolean,
    isProcessingPractice: Boolean,
    reminderMessage: String?,
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onRecordItemProgress: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
) {
    // The copy supplies the courseBack label for the back pill.
    val copy = LocalAppCopy.current
    // The practice flags belong to the screen, so only the item last tapped shows them.
    var practiceItemId by remember(pack.id) { mutableStateOf<String?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(YueTheme.studyPageBackground()).statusBarsPadding(),
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            NavPill(copy.courseBack, onBack)
            Spacer(Modifier.height(14.dp))
            Text(pack.title, color = YueTheme.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
            // The messages sit in the header item, so they scroll away together with the title.
            DetailStatusMessages(playbackMessage, practiceMessage, reminderMessage)
        }
        // Item ids are the lazy keys, so ids must be unique within a pack.
        items(pack.items.size, key = { pack.items[it].id }) { index ->
            val item = pack.items[index]
            // The row rereads learnedItems on recomposition. The pill label therefore flips when
            // the caller passes an updated set, not at the moment of the tap.
            val isLearned = item.learningKey(pack.id) in learnedItems
            // Keyed on item.id, so it fires when the row enters composition. A row that scrolls
            // out of view and back in can fire it again, recording the same index.
            LaunchedEffect(item.id) { onRecordItemProgress(item) }
            AppCard(modifier = Modifier.fillMaxWidth(), radius = 18) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(item.primaryText, color = YueTheme.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    // displayedPronunciation applies the learning settings, and a blank result
                    // hides the pronunciation line.
                    val pronunciation = displayedPronunciation(item.pronunciation, learningSettings)
                    if (pronunciation.isNotBlank()) {
                        Text(pronunciation, color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 14.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The play and learned pills share the row width equally through weight,
                        // while the practice control keeps its own size.
                        VocabActionPill("播放", selected = false, enabled = true, modifier = Modifier.weight(1f)) { onPlayItem(item) }
                        VocabActionPill(
                            if (isLearned) "取消已学" else "标记已学",
                            selected = isLearned,
                            enabled = true,
                            modifier = Modifier.weight(1f)
                        ) { onToggleLearned(item, !isLearned) }
                        // The flags are true only for the row whose id matches practiceItemId. The
                        // click sets that id before starting, so every other row stays idle.
                        UnifiedVoicePracticeControl(
                            isListening = isListeningForPractice && practiceItemId == item.id,
                            isScoring = isProcessingPractice && practiceItemId == item.id,
                            onClick = {
                                practiceItemId = item.id
                                onStartPractice(item)
                            }
                        )
                    }
                }
            }
        }
    }
}

// Flash study of a VocabFlash pack: one card per page, with arrows to the previous and next card;
// the page shown counts as viewed.
@Composable
fun VocabFlashStudyDetail(
    pack: LearningPack,
    onBack: () -> Unit,
    learnedItems: Set<String>,
    favoriteItems: Set<String>,
    learningSettings: LocalLearningSettings,
    playbackMessage: String?,
    practiceMessage: String?,
    isListeningForPractice: Boolean,
    isProcessingPractice: Boolean,
    reminderMessage: String?,
    onPlayItem: (LearningItem) -> Unit,
    onToggleLearned: (LearningItem, Boolean) -> Unit,
    onToggleFavorite: (LearningItem, Boolean) -> Unit,
    onRecordItemProgress: (LearningItem) -> Unit,
    onStartPractice: (LearningItem) -> Unit,
) {
    val copy = LocalAppCopy.current
    // Used only for the arrow buttons' page scrolls. It is a separate scope from the one in
    // PackDetail.
    val scope = rememberCoroutineScope()
    // The page count is read through a lambda, so it follows pack.items.size.
    val pagerState = rememberPagerState { pack.items.size }
    // Runs again on every page change and for a new pack. getOrNull skips an empty pack, where
    // currentPage stays 0 and no item exists.
    LaunchedEffect(pack.id, pagerState.currentPage) {
        pack.items.getOrNull(pagerState.currentPage)?.let(onRecordItemProgress)
    }
    Column(
        modifier = Modifier.fillMaxSize().background(YueTheme.studyPageBackground()).statusBarsPadding().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        NavPill(copy.back, onBack)
        Text(pack.title, color = YueTheme.text, fontSize = 26.sp, fontWeight = FontWeight.Black)
        // weight(1f) gives the pager all the height left after the header, the arrows and the
        // messages.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f), pageSpacing = 12.dp) { page ->
            val item = pack.items[page]
            val isLearned = item.learningKey(pack.id) in learnedItems
            val isFavorite = item.learningKey(pack.id) in favoriteItems
            AppCard(modifier = Modifier.fillMaxSize(), radius = 26) {
                Column(
                    Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Items without an emoji show the same ✦ mark used for packs without a known
                    // topic.
                    Text(item.emoji ?: "✦", fontSize = 40.sp)
                    Text(item.primaryText, color = YueTheme.text, fontSize = 34.sp, fontWeight = FontWeight.Black)
                    val pronunciation = displayedPronunciation(item.pronunciation, learningSettings)
                    if (pronunciation.isNotBlank()) {
                        Text(pronunciation, color = YueTheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 16.sp)
                    SymbolActionPill("▶", enabled = true) { onPlayItem(item) }
                    // Both toggles pass the negation of the current flags, as in BasicsPackDetail.
                    LearnedFavoritePills(isLearned, isFavorite, { onToggleLearned(item, !isLearned) }, { onToggleFavorite(item, !isFavorite) })
                    // Unlike BasicsPackDetail, these flags are not tied to an item id, so any page
                    // shows the shared listening and scoring state.
                    UnifiedVoicePracticeControl(
                        isListening = isListeningForPractice,
                        isScoring = isProcessingPractice,
                        onClick = { onStartPractice(item) }
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Previous is disabled on page 0 and Next on the last index. For an empty pack,
            // lastIndex is -1, so both arrows stay disabled.
            DirectionArrowPill(ArrowDirection.Previous, enabled = pagerState.currentPage > 0) {
                scope.launch { scrollToPreviousPage(pagerState) }
            }
            DirectionArrowPill(ArrowDirection.Next, enabled = pagerState.currentPage < pack.items.lastIndex) {
                scope.launch { scrollToNextPage(pagerState) }
            }
        }
        DetailStatusMessages(playbackMessage, practiceMessage, reminderMessage)
    }
}

/**
 * Thin accessors over MutableState holders, used by the helper functions below that take state
 * objects as parameters. Each read returns the current value, and each write replaces it, which
 * recomposes readers when the value changes.
 */
private fun readActivePracticeItem(state: MutableState<LearningItem?>): LearningItem? = state.value

private fun writeActivePracticeItem(state: MutableState<LearningItem?>, item: LearningItem?) {
    state.value = item
}

private fun readPracticeMessage(state: MutableState<String?>): String? = state.value

private fun writePracticeMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun readPracticeState(state: MutableState<PracticeRecognizerState>): PracticeRecognizerState = state.value

private fun writePracticeState(state: MutableState<PracticeRecognizerState>, value: PracticeRecognizerState) {
    state.value = value
}

private fun readPracticeScore(state: MutableState<PronunciationScore?>): PronunciationScore? = state.value

private fun writePracticeScore(state: MutableState<PronunciationScore?>, score: PronunciationScore?) {
    state.value = score
}

private fun readReminderMessage(state: MutableState<String?>): String? = state.value

private fun writeReminderMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

/**
 * Handles a transcript. With no active item, it only reports the recognized text. With an item, it
 * stores the score and sends practice_scored and pronunciation_check_completed, using the feedback
 * as the verdict and the first 80 characters of the transcript. It then clears any message.
 */
private fun handleRecognizedSpeech(
    recognized: String,
    analytics: Analytics,
    practiceState: MutableState<PracticeRecognizerState>,
    activePracticeItem: MutableState<LearningItem?>,
    practiceMessage: MutableState<String?>,
    practiceScore: MutableState<PronunciationScore?>
) {
    // Idle is written first, so the listening flags drop even on the early return below.
    writePracticeState(practiceState, PracticeRecognizerState.Idle)
    val item = readActivePracticeItem(activePracticeItem)
    if (item == null) {
        writePracticeMessage(practiceMessage, "已识别：$recognized")
        return
    }
    val score = PronunciationScorer.score(item.primaryText, recognized)
    writePracticeScore(practiceScore, score)
    analytics.track(
        "practice_scored",
        mapOf("item_id" to item.id, "score" to score.score.toString())
    )
    analytics.track(
        "pronunciation_check_completed",
        mapOf(
            "item_id" to item.id,
            "score" to score.score.toString(),
            "verdict" to score.feedback,
            "recognized" to recognized.take(80)
        )
    )
    writePracticeMessage(practiceMessage, null)
}

/**
 * Returns the state to Idle and shows the recognizer's message unchanged, with no prefix. The same
 * text is logged with the practice_error event.
 */
private fun handleRecognitionError(
    analytics: Analytics,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    message: String
) {
    writePracticeState(practiceState, PracticeRecognizerState.Idle)
    writePracticeMessage(practiceMessage, message)
    analytics.track("practice_error", mapOf("message" to message))
}

/**
 * Resumes practice after the microphone prompt. On grant, the events are sent only when an item is
 * active, but the recognizer starts either way; with no item, expected is null and listOfNotNull
 * gives an empty hint list. On denial, the message is set before the state returns to Idle.
 */
private fun handlePermissionResult(
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    activePracticeItem: MutableState<LearningItem?>,
    analytics: Analytics,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    granted: Boolean
) {
    if (granted) {
        val currentItem = readActivePracticeItem(activePracticeItem)
        currentItem?.id?.let { itemId ->
            analytics.track("practice_started", mapOf("item_id" to itemId))
            analytics.track("pronunciation_check_started", mapOf("item_id" to itemId))
        }
        val itemToStart = readActivePracticeItem(activePracticeItem)
        // Listening is written before start here, whereas PackDetail's local path writes
        // Processing.
        writePracticeState(practiceState, PracticeRecognizerState.Listening)
        practiceRecognizer.start(
            expected = itemToStart?.primaryText,
            hints = listOfNotNull(itemToStart?.primaryText, itemToStart?.pronunciation)
        )
    } else {
        writePracticeMessage(practiceMessage, "需要麦克风权限才能进行跟读练习，请在系统设置中开启麦克风权限后重试。")
        writePracticeState(practiceState, PracticeRecognizerState.Idle)
    }
}

/**
 * Sets the active item first, so a later result is scored against it. A tap while Listening only
 * stops the recognizer and returns, which makes the control act as a stop button. The message and
 * the score are cleared only when a new attempt begins.
 */
private fun startPractice(
    practiceRecognizer: AndroidSpeechPracticeRecognizer,
    context: Context,
    analytics: Analytics,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activePracticeItem: MutableState<LearningItem?>,
    practiceState: MutableState<PracticeRecognizerState>,
    practiceMessage: MutableState<String?>,
    practiceScore: MutableState<PronunciationScore?>,
    item: LearningItem
) {
    writeActivePracticeItem(activePracticeItem, item)
    if (readPracticeState(practiceState) == PracticeRecognizerState.Listening) {
        practiceRecognizer.stop()
        return
    }
    writePracticeMessage(practiceMessage, null)
    writePracticeScore(practiceScore, null)
    // When recognition is unavailable, the state stays Idle and setup guidance is shown, with no
    // analytics event.
    if (!practiceRecognizer.isAvailable()) {
        writePracticeMessage(
            practiceMessage,
            "当前设备没有可用的语音识别服务。\n请先到系统设置开启语音输入/语音识别服务（常见路径：设置 > 语言与输入 > 语音输入）。\n若仍不可用，请安装或启用 Google 语音服务后重试。"
        )
        writePracticeState(practiceState, PracticeRecognizerState.Idle)
        return
    }
    val permissionGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    // With permission, both started events are sent and the state becomes Listening before start.
    // Otherwise the flow continues in the callback the launcher was built with.
    if (permissionGranted) {
        analytics.track("practice_started", mapOf("item_id" to item.id))
        analytics.track("pronunciation_check_started", mapOf("item_id" to item.id))
        writePracticeState(practiceState, PracticeRecognizerState.Listening)
        practiceRecognizer.start(
            expected = item.primaryText,
            hints = listOf(item.primaryText, item.pronunciation)
        )
    } else {
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Decides what a learning activity does to reminders. With the setting off, it cancels any
 * reminder and says so. On Android 13 (TIRAMISU) or later without notification permission, it
 * requests permission and returns, leaving the scheduling to the permission result. Older versions
 * skip the check, since POST_NOTIFICATIONS is a runtime permission only from API 33. Otherwise the
 * scheduler's boolean picks the scheduled or not-enabled message.
 */
private fun recordLearningActivityForReminder(
    learningSettings: LocalLearningSettings,
    reminderScheduler: LearningReminderScheduler,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    reminderMessage: MutableState<String?>
) {
    if (!learningSettings.learningReminder) {
        reminderScheduler.cancel()
        writeReminderMessage(reminderMessage, "学习提醒已关闭。")
        return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !reminderScheduler.canPostNotifications()) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    val scheduled = reminderScheduler.recordLearningActivity()
    writeReminderMessage(
        reminderMessage,
        if (scheduled) "已安排学习提醒。" else "未开启学习提醒通知。"
    )
}

/**
 * An item id not found in the pack launches nothing, unlike the local version in PackDetail. Index
 * 0 is still written for the first item.
 */
private fun recordItemProgress(
    pack: LearningPack,
    scope: CoroutineScope,
    progressStore: ProgressStore,
    item: LearningItem
) {
    val index = pack.items.indexOfFirst { it.id == item.id }
    if (index >= 0) {
        scope.launch {
            progressStore.updateProgressIndex(pack.id, index)
        }
    }
}

/**
 * Plain playback with no completion callback, so onCompleted stays null.
 */
private fun playItem(
    audioPlayer: AndroidAudioPlayer,
    speechPlayer: AndroidSpeechPlayer,
    analytics: Analytics,
    pack: LearningPack,
    scope: CoroutineScope,
    progressStore: ProgressStore,
    item: LearningItem,
    onPlaybackMessage: (String?) -> Unit
) {
    playItemWithCompletion(
        audioPlayer,
        speechPlayer,
        analytics,
        pack,
        scope,
        progressStore,
        item,
        onPlaybackMessage
    )
}

/**
 * Top-level counterpart of PackDetail's local stopPlayback, taking the two players as arguments.
 */
private fun stopPlayback(audioPlayer: AndroidAudioPlayer, speechPlayer: AndroidSpeechPlayer) {
    audioPlayer.stop()
    speechPlayer.stop()
}

/**
 * Recorded audio is preferred over text-to-speech; onCompleted is called when either one finishes.
 */
private fun playItemWithCompletion(
    audioPlayer: AndroidAudioPlayer,
    speechPlayer: AndroidSpeechPlayer,
    analytics: Analytics,
    pack: LearningPack,
    scope: CoroutineScope,
    progressStore: ProgressStore,
    item: LearningItem,
    onPlaybackMessage: (String?) -> Unit,
    onCompleted: (() -> Unit)? = null
) {
    // Clears any earlier playback error before trying again, then records progress for the played
    // item.
    onPlaybackMessage(null)
    recordItemProgress(pack, scope, progressStore, item)
    item.audio?.let { audio ->
        audioPlayer.play(audio, onCompleted = onCompleted)
        // Recorded human audio: remote URLs may be served from the cache
        analytics.track(
            "audio_played",
            mapOf(
                "audio_type" to "human",
                "item_id" to item.id,
                "source_text_or_hash" to "",
                "text_len" to "0",
                "source_text_is_hashed" to "false",
                "from_cache" to if (audio.url?.startsWith("http", ignoreCase = true) == true) "remote_or_cache" else "local",
                "pack_id" to pack.id,
                "module" to pack.kind.analyticsModuleName()
            )
        )
        // Returning here stops the text-to-speech branch from also running for the same tap.
        return
    }
    // No recorded audio: fall back to text-to-speech
    val ttsError = speechPlayer.play(item.primaryText, onCompleted)
    if (ttsError == null) {
        // analyticsTextValueOrHash supplies the value, its length and whether it was hashed, which
        // become three of the event's fields.
        val textValue = analyticsTextValueOrHash(item.primaryText)
        analytics.track(
            "audio_played",
            mapOf(
                "audio_type" to "tts",
                "item_id" to item.id,
                "source_text_or_hash" to textValue.value,
                "text_len" to textValue.length.toString(),
                "source_text_is_hashed" to textValue.isHashed.toString(),
                "from_cache" to "none",
                "language" to "zh-HK",
                "pack_id" to pack.id,
                "module" to pack.kind.analyticsModuleName()
            )
        )
    } else {
        // audio_missing carries only the item and pack ids, and the player's error text becomes
        // the visible playback message.
        analytics.track(
            "audio_missing",
            mapOf(
                "item_id" to item.id,
                "pack_id" to pack.id
            )
        )
        onPlaybackMessage(ttsError)
    }
}

/**
 * isLearned is the current flag, and the stored value becomes its negation. Example: in a 5-item
 * pack, marking the item at index 4 as learned sends lesson_completed with items_count 5 before
 * anything is stored, while unmarking it sends nothing. The coroutine then logs the toggle, writes
 * the flag, moves the progress index when marking a known item, and runs the reminder step.
 */
private fun toggleLearned(
    pack: LearningPack,
    item: LearningItem,
    isLearned: Boolean,
    analytics: Analytics,
    scope: CoroutineScope,
    progressStore: ProgressStore,
    learningSettings: LocalLearningSettings,
    reminderScheduler: LearningReminderScheduler,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    reminderMessage: MutableState<String?>
) {
    // For an item not in the pack, itemIndex is -1, which equals lastIndex only when the pack is
    // empty.
    val itemIndex = pack.items.indexOfFirst { it.id == item.id }
    val completedAll = itemIndex == pack.items.lastIndex
    if (!isLearned && completedAll) {
        analytics.track(
            "lesson_completed",
            mapOf(
                "pack_id" to pack.id,
                "module" to pack.kind.analyticsModuleName(),
                "items_count" to pack.items.size.toString()
            )
        )
    }
    // Built inline in the same "packId:itemId" form that learningKey produces.
    val progressKey = "${pack.id}:${item.id}"
    scope.launch {
        analytics.track(
            "learned_toggled",
            mapOf(
                "item_id" to item.id,
                "learned" to (!isLearned).toString()
            )
        )
        progressStore.setLearned(progressKey, !isLearned)
        // The itemIndex >= 0 check keeps an item not in the pack from writing -1.
        if (!isLearned && itemIndex >= 0) {
            progressStore.updateProgressIndex(pack.id, itemIndex)
        }
        // The reminder step runs only when marking an item as learned, mirroring the local
        // toggleLearned in PackDetail.
        if (!isLearned) {
            recordLearningActivityForReminder(
                learningSettings,
                reminderScheduler,
                notificationPermissionLauncher,
                reminderMessage
            )
        }
    }
}

/**
 * isFavorite is the current flag. The event is sent before the store write, both in one coroutine,
 * and the stored value is the negation.
 */
private fun toggleFavorite(
    pack: LearningPack,
    item: LearningItem,
    isFavorite: Boolean,
    scope: CoroutineScope,
    analytics: Analytics,
    progressStore: ProgressStore
) {
    // Built inline in the same "packId:itemId" form as learningKey, so favorites set here and in
    // PackDetail share one key space.
    val progressKey = "${pack.id}:${item.id}"
    scope.launch {
        analytics.track(
            "favorite_toggled",
            mapOf(
                "item_id" to item.id,
                "favorite" to (!isFavorite).toString()
            )
        )
        progressStore.setFavorite(progressKey, !isFavorite)
    }
}

/**
 * These strings are the module values sent with the lesson and item events; renaming one splits
 * analytics history.
 */
private fun LearningPackKind.analyticsModuleName(): String {
    // The when has no else branch, so adding a LearningPackKind stops compilation here until the
    // new kind gets a module name.
    return when (this) {
        LearningPackKind.Basics -> "basics"
        LearningPackKind.Phrases -> "phrases"
        LearningPackKind.Dialogues -> "dialogues"
        LearningPackKind.VocabFlash -> "vocab_flash"
        LearningPackKind.Poetry -> "poetry"
        LearningPackKind.Cards -> "cards"
    }
}

// Progress keys are "packId:itemId", the form ProgressStore stores.
private fun LearningItem.learningKey(packId: String) = "$packId:$id"
