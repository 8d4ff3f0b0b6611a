package com.elnoto.yueliuli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.progress.TranslationUsage
import com.elnoto.yueliuli.subscription.MembershipTier
import com.elnoto.yueliuli.subscription.SubscriptionStatus
import com.elnoto.yueliuli.translation.TranslationResult
import com.elnoto.yueliuli.translation.TranslationService
import kotlinx.coroutines.launch

/**
 * Translates Mandarin or English into Cantonese. The Free tier gets translationUsage's daily limit;
 * past it the translate action calls onUpgrade instead of sending anything. The tab owns its service
 * and its speech player, which is released when the tab leaves the composition.
 */
@Composable
fun TranslationTabScreen(
    progressStore: ProgressStore,
    translationUsage: TranslationUsage,
    subscriptionStatus: SubscriptionStatus,
    learningSettings: LocalLearningSettings,
    onUpgrade: () -> Unit,
) {
    val copy = LocalAppCopy.current
    val english = copy.language.isEnglish
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val service = remember { TranslationService() }
    val speechPlayer = remember { AndroidSpeechPlayer(context) }
    DisposableEffect(speechPlayer) { TranslationSpeechPlayerDisposable(speechPlayer) }
    var text by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<TranslationResult?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var translating by remember { mutableStateOf(false) }
    val limited = subscriptionStatus.membershipTier != MembershipTier.Pro

    val translate: () -> Unit = translate@{
        message = null
        if (text.isBlank()) {
            message = if (english) "Enter text to translate." else "请输入要翻译的文字。"
            return@translate
        }
        if (limited && !translationUsage.canTranslate) {
            onUpgrade()
            return@translate
        }
        translating = true
        scope.launch {
            // The source language is left to the server, which reports it as detectedLanguage.
            try {
                result = service.translate(text, "auto", uiLanguage = learningSettings.displayLanguage.rawValue)
                progressStore.recordTranslationUsage()
            } catch (e: Exception) {
                message = e.message
            }
            translating = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(copy.translationTab, color = YueTheme.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(if (english) "Mandarin or English" else "输入普通话或英文") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            NavPill(
                if (translating) { if (english) "Translating…" else "翻译中…" } else { if (english) "Translate to Cantonese" else "翻译成粤语" },
                onClick = { if (!translating) translate() },
            )
            if (limited) {
                Text(
                    if (english) "${translationUsage.remaining} free left today" else "今日免费剩余 ${translationUsage.remaining} 次",
                    color = YueTheme.mutedText,
                    fontSize = 13.sp,
                )
            }
        }
        message?.let { Text(it, color = Color(0xFFB42318), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        result?.let { translation ->
            AppCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(translation.translation, Modifier.weight(1f), color = YueTheme.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        SymbolActionPill("▶", enabled = true) { message = speechPlayer.play(translation.translation) }
                    }
                    val jyutping = displayedPronunciation(translation.jyutping, learningSettings)
                    if (jyutping.isNotEmpty()) {
                        Text(jyutping, color = YueTheme.primary, fontSize = 15.sp)
                    }
                    Text(
                        if (english) translation.contextEn ?: translation.contextEnglish ?: translation.context else translation.context,
                        color = YueTheme.mutedText,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
