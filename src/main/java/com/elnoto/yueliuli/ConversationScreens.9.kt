package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.progress.LocalLearningSettings

// Content of the dialogue section preview card: a title row,
// the first three learning items, and a count of the items that are not shown.
@Composable
fun dialogueSectionPreviewCardContent(
    items: List<LearningItem>,
    title: String,
    isDark: Boolean,
    learningSettings: LocalLearningSettings
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the title take the remaining width so the count stays pinned to the
            // right edge.
            Text(
                title,
                color = YueTheme.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f)
            )
            // The header counts every item, not just the three previewed.
            Text(
                "${items.size} 句",
                color = YueTheme.mutedText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // take(3) caps the preview at three bubbles; an empty list draws no bubbles while the
            // header still shows "0 句".
            items.take(3).forEachIndexed { index, item ->
                // Alternate bubbles between the left and right side
                val isLeft = index % 2 == 0
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (isLeft) Arrangement.Start else Arrangement.End
                ) {
                    // The bubble width is 86% of the row, which leaves a gap on the opposite side
                    // so left and right bubbles stay visually apart.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.86f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                if (isDark) {
                                    // Left and right bubbles get different fills in each theme so
                                    // the two sides stay distinguishable.
                                    if(isLeft) Color(0xFF26272A) else Color(0xFF26303A)
                                } else {
                                    if(isLeft) Color(0xFFF7F9FC) else Color(0xFFEEF8FF)
                                }
                            )
                            .border(1.dp, if (isDark) YueTheme.border else Color(0x12000000), RoundedCornerShape(18.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A blank or null note draws no role label rather than an empty line.
                            item.note?.takeIf { it.isNotBlank() }?.let { role ->
                                Text(role, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Text(item.primaryText, color = YueTheme.text, fontSize = 15.sp, fontWeight = FontWeight.Black)
                            // Pronunciation passes through the learning settings first, and the
                            // line is skipped when the result is blank, so settings can hide it.
                            val displayPronunciation = displayedPronunciation(item.pronunciation, learningSettings)
                            if (displayPronunciation.isNotBlank()) {
                                Text(displayPronunciation, color = YueTheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
        // The preview shows at most three items, so this counts the rest; with 5 items it reads
        // "还有 2 句", and with 3 or fewer nothing is shown.
        if (items.size > 3) {
            Text("还有 ${items.size - 3} 句", color = YueTheme.mutedText, fontSize = 12.sp)
        }
    }
}
