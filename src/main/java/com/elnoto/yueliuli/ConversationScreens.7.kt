package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.content.LearningItem

// One conversation line card, drawn either as a dialogue bubble or as a plain row with text and toggles.
@Composable
private fun ConversationLineCard(
    item: LearningItem,
    pronunciation: String,
    isLearned: Boolean,
    isFavorite: Boolean,
    dialogue: Boolean,
    onPlayItem: () -> Unit,
    onToggleLearned: () -> Unit,
    onToggleFavorite: () -> Unit,
    onStartPractice: () -> Unit,
    onOpenFocus: () -> Unit
) {
    // The theme is read once and shared by the gradient, background and border choices in both
    // layouts.
    val darkMode = isSystemInDarkTheme()
    if (dialogue) {
        // A null or blank note falls back to a fixed label, so the dialogue branch always has a
        // non-empty speaker for the avatar and heading.
        val speaker = item.note?.takeIf { it.isNotBlank() } ?: "\u89d2\u8272"
        AppCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenFocus),
            contentPadding = 20.dp,
            background = Brush.linearGradient(
                if (darkMode) listOf(Color(0xFF2A2A2D), Color(0xFF32353B)) else listOf(Color.White, Color(0xFFF8FBFD))
            ),
            borderColor = if (darkMode) YueTheme.border else Color(0x12000000)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // A 999.dp corner radius is larger than half of the 39.dp side, so the clip
                    // yields a circle.
                    Box(
                        modifier = Modifier
                            .size(39.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFFDBEAFE)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar shows only the speaker's first character; orEmpty keeps the
                        // type non-null, though the fallback label means speaker is never empty
                        // here.
                        Text(
                            text = speaker.firstOrNull()?.toString().orEmpty(),
                            color = YueTheme.primary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    // A weight of 1f lets the text column take the width left over after the
                    // avatar and the favorite column.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(speaker, color = YueTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        Text(item.primaryText, color = YueTheme.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        // A blank pronunciation is skipped rather than leaving an empty line in
                        // the spaced column.
                        if (pronunciation.isNotBlank()) {
                            Text(pronunciation, color = YueTheme.mutedText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // In the dialogue layout the favorite state changes only the color, while
                        // the plain row changes both the glyph and the color. The icon has no
                        // click handler of its own, so a tap anywhere on the card opens focus.
                        Text(
                            text = "\u2B50",
                            color = if (isFavorite) Color(0xFFE9196B) else YueTheme.mutedText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
                Text(
                    text = item.secondaryText,
                    color = YueTheme.mutedText,
                    fontSize = 12.sp
                )
            }
        }
        // Returning here keeps the dialogue layout and the plain row exclusive; dropping it would
        // draw both for the same item.
        return
    }
    // Clip comes before background and border so that both follow the 16.dp corners. Clickable
    // comes before padding so that the whole card, including its padding, accepts the tap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (darkMode) Color(0xFF2A2A2D) else Color.White)
            .border(1.dp, if (darkMode) YueTheme.border else Color(0x12000000), RoundedCornerShape(16.dp))
            .clickable(onClick = onOpenFocus)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Unlike the dialogue branch, a missing or blank note shows no speaker chip and uses no
        // fallback label.
        item.note?.takeIf { it.isNotBlank() }?.let { speaker ->
            Text(
                text = speaker,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (darkMode) Color(0xFF25262A) else Color.White.copy(alpha = 0.7f))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                color = YueTheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text(item.primaryText, color = YueTheme.text, fontSize = 19.sp, fontWeight = FontWeight.Black)
                if (pronunciation.isNotBlank()) {
                    Text(pronunciation, color = YueTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Text(item.secondaryText, color = YueTheme.mutedText, fontSize = 13.sp)
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Filled and outline glyphs make the favorite state readable even where the color
                // difference is weak.
                Text(
                    text = if (isFavorite) "\u2605" else "\u2606",
                    color = if (isFavorite) Color(0xFFFF8C35) else YueTheme.mutedText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                // The learned state is shown only in the plain row; the dialogue layout does not
                // display it.
                Text(
                    text = if (isLearned) "\u5df2\u5b66" else "\u672a\u5b66",
                    color = if (isLearned) YueTheme.primary else YueTheme.mutedText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
