package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.ui.components.UnifiedVoicePracticeControl

// Focus-detail helpers for the cards screen: index state handling, moving
// between items (with optional auto-play), the per-card content, and a palette
// adjustment for dark mode.

private var MutableState<Int>.index: Int
    get() = value
    set(newValue) { value = newValue }

private fun MutableState<Int>.move(
    pack: LearningPack,
    settings: LocalLearningSettings,
    onSpeak: (LearningItem) -> Unit,
    delta: Int
) {
    // Clamps instead of wrapping, so stepping past either end stays on the first or last card. On
    // an empty pack lastIndex is -1 and coerceIn throws, so callers must only move within a
    // non-empty pack.
    index = (index + delta).coerceIn(0, pack.items.lastIndex)
    if (settings.autoPlayAudio) {
        // Speaks even when the clamp left the index unchanged, so pressing next on the last card
        // replays it.
        pack.items.getOrNull(index)?.let(onSpeak)
    }
}

@Composable
private fun CardsFocusItemContent(
    item: LearningItem,
    pinyin: String,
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
        // Items with no emoji still get a glyph, which keeps the vertical layout steady between
        // cards.
        Text(item.emoji ?: "✦", fontSize = 34.sp)
        Spacer(Modifier.height(18.dp))
        Text(
            item.primaryText,
            color = YueTheme.text,
            fontSize = 46.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(16.dp))
        // The pinyin pill and its spacer are shown only for non-blank text. The 999.dp radius
        // clamps to a full capsule at any height.
        if (pinyin.isNotBlank()) {
            Text(
                pinyin,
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
        // A blank note is skipped together with its spacer, so no gap is left behind.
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
            primary = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = { onSpeak(item) }
        )
        Spacer(Modifier.height(10.dp))
        UnifiedVoicePracticeControl(
            listening = listening,
            processing = practiceLoading,
            onStart = { onPractice(item) }
        )
    }
}

/**
 * Darkens each channel to 35% and lifts it slightly, with blue lifted a little more for a cool
 * tint. White becomes about 0.41, 0.41, 0.43 and black becomes 0.06, 0.06, 0.08. Alpha is forced
 * to opaque, so any translucency in the input is dropped.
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
