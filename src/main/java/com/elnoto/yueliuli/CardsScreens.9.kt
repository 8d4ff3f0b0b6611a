package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import com.elnoto.yueliuli.content.LearningPack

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
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (learned) YueTheme.primary else Color(0x1FFF8C35)),
            contentAlignment = Alignment.Center
        ) {
            // Badges are 1-based: index 0 shows "1", so callers pass the zero-based position in
            // the list.
            Text((index + 1).toString(), color = if (learned) Color.White else YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        // Weight 1f lets the text column take the width left over after the badge and chevron, so
        // long single-line texts clip there.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(item.primaryText, color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // A blank pronunciation string drops the line entirely instead of leaving an empty
            // gap, so rows without one come out shorter.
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
