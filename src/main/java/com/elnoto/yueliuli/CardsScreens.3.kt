package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.firstOrNull

// Grid card for one series: adapts its palette to dark mode and shows the emoji, count, title, subtitle and progress.
@Composable
fun CardsSeriesGridCard(
    series: CardsSeriesUi,
    learnedCount: Int,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val darkTheme  = isSystemInDarkTheme()
    // Every later colour decision reads this adapted gradient, not series.gradient, so contrast
    // follows what is actually drawn.
    val cardGradient = adaptPaletteForDark(series.gradient, darkTheme)

    // 简单亮度判断，让文字与背景有足够的对比度
    val isLightBg = cardGradient.firstOrNull()?.let { it.luminance() > 0.55f } ?: !darkTheme
    // On a light background, fixed dark title and subtitle colours replace the theme text colour
    // so they stay readable in either system theme.
    val titleColor    = if (isLightBg) Color(0xFF0F172A) else YueTheme.text
    val subtitleColor = if (isLightBg) Color(0xFF334155) else YueTheme.text.copy(alpha = 0.82f)

    // Shadow comes before clip so it is not cut off by the rounded clip. Clickable sits inside
    // clip, so the ripple keeps the 22.dp corners. Padding comes last, so it insets the content
    // but still lies inside the touch area.
    Column(
        modifier = modifier
            .heightIn(min = 148.dp)
            .shadow(elevation = 8.dp, shape = RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(cardGradient))
            .border(
                1.dp,
                if (darkTheme) YueTheme.border else Color(0x66000000),
                RoundedCornerShape(22.dp),
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (darkTheme) 0.14f else 0.72f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(series.emoji, fontSize = 20.sp)
            }
            Text(
                text = "${series.itemCount}",
                color = YueTheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = series.title,
                color = titleColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = series.subtitle,
                color = subtitleColor,
                fontSize  = 12.sp,
            )
            // Remembered per series and learnedCount, so the lambda is rebuilt only when either
            // changes. A zero item count yields 0f instead of dividing by zero. Example: 3 learned
            // of 12 gives 0.25f. Values are not clamped, so learnedCount above itemCount gives
            // more than 1f.
            val progress = remember(series, learnedCount) {
                { if (series.itemCount == 0) 0f else learnedCount.toFloat() / series.itemCount }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color      = YueTheme.primary,
                trackColor = Color(0x1F000000),
            )
        }
    }
}
