package com.elnoto.yueliuli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.progress.LocalLearningSettings

// Clickable gradient card that previews a dialogue section and opens it on tap.
@Composable
private fun DialogueSectionPreviewCard(title: String, items: List<LearningItem>, learningSettings: LocalLearningSettings, onOpen: () -> Unit) {
    val isDark = isSystemInDarkTheme()
    // The whole card is the tap target, so tapping anywhere on it calls onOpen. Both the gradient
    // and the border switch on the system dark setting rather than on an app-level theme choice.
    AppCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen), radius = 20, gradient = Brush.linearGradient(colors = if (isDark) listOf(Color(4280953389L), Color(4281480507L)) else listOf(Color.White, Color(4294507517L))), borderColor = if (isDark) YueTheme.border else Color(301989888)) {
        VerticalSpace(12)
        // The title colour follows the same dark check, which keeps it readable on whichever
        // gradient was chosen above.
        Text(text = title, color = if (isDark) Color.White else Color.Black)
        VerticalSpace(8)
        LearningItemsPreview(items = items, learningSettings = learningSettings)
        VerticalSpace(12)
    }
}
