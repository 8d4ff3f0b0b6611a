package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.progress.LocalLearningSettings

// Dialogue lines as alternating chat bubbles; tapping a bubble selects that line.
private fun LazyListScope.dialogueFocusThreadContent(
    items: List<LearningItem>,
    currentIndex: Int,
    isDark: Boolean,
    onSelect: (Int) -> Unit,
    learningSettings: LocalLearningSettings,
    showTranslation: Boolean
) {
    items(items.size) { index ->
        val item = items[index]
        // Only the bubble at currentIndex gets the primary border and tinted fill; an index
        // outside the list highlights nothing.
        val selected = index == currentIndex
        // Even indices sit at the start and odd ones at the end, so speakers alternate by position
        // in the list, not by the note text; index 0 is left, 1 right, 2 left.
        val alignEnd = index % 2 == 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The bubble takes 86% of the row width, leaving a gap on the opposite side that makes
            // the alternation visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        if (isDark) {
                            if (selected) Color(0xFF253229) else Color(0xFF26272A)
                        } else {
                            if (selected) Color(0xFFDDFBEA) else Color(0xFFF7F8FA)
                        }
                    )
                    .border(
                        1.5.dp,
                        if (selected) YueTheme.primary else if (isDark) YueTheme.border else Color(0x11000000),
                        RoundedCornerShape(18.dp)
                    )
                    .clickable { onSelect(index) }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // A null, empty or whitespace-only note falls back to the fixed label, so every
                // bubble shows a speaker line.
                val speaker = item.note?.takeIf { it.isNotBlank() } ?: "角色"
                Text(speaker, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Black)
                Text(item.primaryText, color = YueTheme.text, fontSize = 17.sp, fontWeight = FontWeight.Black)
                // The pronunciation line is hidden whenever the settings-filtered text is blank,
                // not just when the raw value is.
                val shownPronunciation = displayedPronunciation(item.pronunciation, learningSettings)
                if (shownPronunciation.isNotBlank()) {
                    Text(shownPronunciation, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // The translation line is left out entirely rather than blanked, so bubbles shrink
                // when translations are off.
                if (showTranslation) {
                    Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 12.sp)
                }
            }
        }
    }
}
