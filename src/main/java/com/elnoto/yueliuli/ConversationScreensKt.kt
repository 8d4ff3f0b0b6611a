package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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

// Content of a conversation line card: speaker avatar, speaker name, text bubble and favorite mark.
@Composable
private fun conversationLineCard(
    item: LearningItem,
    speaker: String,
    pronunciation: String,
    isFavorite: Boolean,
    isDark: Boolean
) {
    // The top-start corner is kept small (4.dp) against 18.dp elsewhere, so the bubble points
    // toward the avatar on its left.
    val bubbleShape =
        RoundedCornerShape(topStart = 4.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 18.dp)

    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(YueTheme.primary.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = speaker.take(1),
                    color = YueTheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = speaker,
                    color = YueTheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )

                // The clip and border share bubbleShape, so the fill and outline follow the same
                // corners; padding comes last so it sits inside the border.
                Column(
                    modifier = Modifier
                        .clip(bubbleShape)
                        .background(if (isDark) Color(0xFF26272B) else Color.White.copy(alpha = 0.92f))
                        .border(
                            1.dp,
                            if (isDark) YueTheme.border else Color(0x11000000),
                            bubbleShape
                        )
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.primaryText,
                        color = YueTheme.text,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Black
                    )

                    // A blank or whitespace-only pronunciation is skipped entirely, so the bubble
                    // has no empty row and no extra 5.dp gap.
                    if (pronunciation.isNotBlank()) {
                        Text(
                            text = pronunciation,
                            color = YueTheme.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Text(
                        text = item.secondaryText,
                        color = YueTheme.mutedText,
                        fontSize = 13.sp
                    )
                }
            }

            // The favorite mark only displays state here; it has no click handling.
            Text(
                text = if (isFavorite) "★" else "☆",
                color = if (isFavorite) Color(0xFFFF8C35) else YueTheme.mutedText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
