package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.LearningPack

@Composable
fun ModulePackLibraryScreen(
    title: String,
    subtitle: String,
    packs: List<LearningPack>,
    learnedItems: Set<String>,
    onBack: () -> Unit,
    onPackClick: (LearningPack) -> Unit
) {
    val copy = LocalAppCopy.current
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(YueTheme.studyPageBackground()).statusBarsPadding(),
        contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The back pill and header card share one list item, so they scroll away together with the
        // packs.
        item {
            NavPill(copy.back, onBack)
            Spacer(Modifier.height(14.dp))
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
                    // The pack count label follows the app copy language rather than the system
                    // locale; the English form always uses plural "packs", even for one.
                    val unitPack = if (copy.language.isEnglish()) " packs" else " 个内容包"
                    Text("${packs.size}$unitPack", color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        // Keys come from pack ids, so scroll position and item state follow a pack when the list
        // reorders; two packs sharing an id would crash the list.
        items(packs.size, key = { packs[it].id }) { index ->
            PackLibraryItem(packs, index, onPackClick, learnedItems)
        }
    }
}

@Composable
private fun ModulePackLibraryCard(
    pack: LearningPack,
    learnedCount: Int,
    onClick: () -> Unit
) {
    val visual = packVisual(pack)
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    // The gradient is adapted before choosing text colours, so the contrast check sees the colours
    // actually drawn in dark mode.
    val adaptedGradient = adaptPackPaletteForDark(visual.gradient, isDark)
    // 渐变首色偏亮时用深色文字，否则用主题文字颜色；没有颜色时按是否深色模式决定
    val gradientLead = adaptedGradient.firstOrNull()
    // With no gradient colours, the palette counts as light only outside dark mode. Otherwise a
    // first colour above 0.55 luminance gets the fixed dark text colours, since theme text may be
    // too pale on it.
    val isLightPalette = if (gradientLead != null) gradientLead.luminance() > 0.55f else !isDark
    val titleColor = if (isLightPalette) Color(0xFF0F172A) else YueTheme.text
    val bodyColor = if (isLightPalette) Color(0xFF334155) else YueTheme.text.copy(alpha = 0.82f)
    AppCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        radius = 20,
        brush = Brush.linearGradient(adaptedGradient)
    ) {
        ModulePackLibraryCardContent(isDark, learnedCount, pack, visual, titleColor, bodyColor)
    }
}
