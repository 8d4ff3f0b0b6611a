package com.elnoto.yueliuli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header for stepping through a pack: back and exit pills at the edges, title and a "current /
 * total" counter centred between them, and a progress bar below.
 */
@Composable
fun FocusHeaderBar(
    title: String,
    current: Int,
    total: Int,
    onBack: () -> Unit,
    onExitPack: () -> Unit
) {
    val copy = LocalAppCopy.current
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            NavPill(copy.listBack, onBack)
            // The two weighted spacers take equal shares of the leftover width, so the title
            // column sits centred between pills of different widths.
            Spacer(Modifier.weight(1f))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    title,
                    color = YueTheme.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black
                )
                // Shows the raw numbers as given, so "0 / 0" appears for an empty pack.
                Text(
                    "$current / $total",
                    color = YueTheme.mutedText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.weight(1f))
            NavPill(copy.exit, onExitPack, color = YueTheme.mutedText)
        }
        // Fraction of the pack done; an empty pack shows no progress
        val progress = remember(current, total) {
            { if (total == 0) 0f else current.toFloat() / total }
        }
        // The bar's fill is current / total, so 3 of 12 fills a quarter. Keyed on both values, the
        // lambda is rebuilt only when either changes.
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(999.dp)),
            color = YueTheme.primary,
            trackColor = Color(0x1F000000)
        )
    }
}
