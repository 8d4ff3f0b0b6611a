package com.elnoto.yueliuli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.LearningPack

// Header item of a learning pack's detail list: back pill, titles, description,
// learning progress and status messages.
@Composable
private fun LazyItemScope.conversationPackDetailItem(
    onBack: () -> Unit,
    practiceMessage: String?,
    reminderMessage: String?,
    moduleTitle: String,
    pack: LearningPack,
    learnedCount: Int,
) {
    NavPill("‹ 返回", onBack)
    Spacer(Modifier.height(14.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(moduleTitle, color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black)
        Text(pack.title, color = YueTheme.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
        // A null, empty or whitespace-only description is skipped entirely, so no blank line takes
        // up spacing in the column.
        pack.description?.takeIf(String::isNotBlank)?.let {
            Text(it, color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        // Progress is learnedCount over the pack's item count, e.g. 3 of 12 gives 0.25; an empty
        // pack shows 0 rather than dividing by zero. The ratio is not clamped, so a count above
        // the size passes through as is.
        LinearProgressIndicator(
            progress = { if (pack.items.isEmpty()) 0f else learnedCount / pack.items.size.toFloat() },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(999.dp)),
            color = YueTheme.primary,
            trackColor = Color(0x1A000000),
        )
        // Shows the raw counts behind the bar, such as "3/12", using the same item total as the
        // progress ratio.
        Text("$learnedCount/${pack.items.size}", color = YueTheme.mutedText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    // The first status slot is always null here; only the practice and reminder messages are
    // passed on.
    DetailStatusMessages(null, practiceMessage, reminderMessage)
}
