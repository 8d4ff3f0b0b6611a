package com.elnoto.yueliuli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows up to three status lines in a fixed order: playback, practice, reminder. A null message is
 * skipped entirely, so an all-null call renders an empty column.
 */
@Composable
fun DetailStatusMessages(
    playbackMessage: String?,
    practiceMessage: String?,
    reminderMessage: String?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Playback messages use the theme's error color, so this line reads as a failure notice.
        playbackMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        // The practice message is bold in the primary color, so it stands out from the other two
        // lines.
        practiceMessage?.let {
            Text(
                it,
                color = YueTheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        reminderMessage?.let {
            Text(it, color = YueTheme.mutedText, fontSize = 13.sp)
        }
    }
}
