package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.LearningPack

@Composable
private fun PackCardContent(
    isDark: Boolean,
    learnedCount: Int,
    pack: LearningPack,
    visual: PackVisual,
    titleColor: Color,
    descriptionColor: Color
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = if (isDark) 0.16f else 0.76f)),
            contentAlignment = Alignment.Center
        ) {
            Text(visual.emoji, fontSize = 22.sp)
        }
        // Weight 1 lets the text column take the remaining width, keeping the count label at its
        // natural size on the right.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(pack.title, color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // A null, empty or whitespace-only description adds no line, so the column keeps its
            // spacing without a blank gap.
            pack.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = descriptionColor, fontSize = 13.sp, maxLines = 2)
            }
            LinearProgressIndicator(
                progress = { if (pack.items.isEmpty()) 0f else learnedCount / pack.items.size.toFloat() },
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(999.dp)),
                color = visual.accent,
                trackColor = Color(0x1F000000)
            )
        }
        Text(
            "${learnedCount}/${pack.items.size}",
            color = visual.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black
        )
    }
}

// Darkens each palette color for dark theme; light theme keeps the palette as is.
private fun adaptPackPaletteForDark(light: List<Color>, isDark: Boolean): List<Color> {
    if (!isDark) return light
    return light.map { c ->
        Color(
            red = (c.red * 0.35f + 0.06f).coerceIn(0f, 1f),
            green = (c.green * 0.35f + 0.06f).coerceIn(0f, 1f),
            blue = (c.blue * 0.35f + 0.08f).coerceIn(0f, 1f),
            alpha = 1f
        )
    }
}
