package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

// The phrase focus bubble lays out a category, note, primary text, pronunciation and secondary text.
@Composable
private fun PhraseFocusBubble(item: LearningItem, learningSettings: LocalLearningSettings) {
    // The dark theme uses an opaque fill, while the light theme uses a 94% white over the
    // background with a faint border.
    val isDark = isSystemInDarkTheme()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Null and blank categories are both skipped, and the spacer goes with them, so the bubble
        // starts flush at the top when there is no label.
        item.category?.takeIf(String::isNotBlank)?.let {
            Text(it, color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(10.dp))
        }
        // The small top-start corner points the bubble toward the category label above it, and the
        // border repeats the same shape so it follows the clipped outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 24.dp))
                .background(
                    if (isDark) Color(0xFF26272B) else Color.White.copy(alpha = 0.94f)
                )
                .border(
                    width = 1.dp,
                    color = if (isDark) YueTheme.border else Color(0x11000000),
                    shape = RoundedCornerShape(topStart = 6.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 24.dp)
                )
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A missing or blank note is dropped, so the spacedBy gap of 10 dp appears only
            // between rows that are actually shown.
            item.note?.takeIf(String::isNotBlank)?.let {
                Text(it, color = YueTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            // The primary and secondary texts are always drawn, even when empty, which keeps the
            // bubble's layout stable.
            Text(
                text = item.primaryText,
                color = YueTheme.text,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black
            )
            // The pronunciation is filtered after displayedPronunciation has applied the learning
            // settings, so a result that comes back blank leaves no empty gap in the bubble.
            displayedPronunciation(item.pronunciation, learningSettings).takeIf(String::isNotBlank)?.let {
                Text(it, color = YueTheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
            Text(
                text = item.secondaryText,
                color = YueTheme.mutedText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
