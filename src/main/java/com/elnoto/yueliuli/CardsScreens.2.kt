package com.elnoto.yueliuli

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a header card and then the series two per row. With an odd count, the last row holds one
 * series. Row keys join series ids, and LazyColumn rejects duplicate keys, so series ids must be
 * unique.
 */
@Composable
fun CardsSeriesLibraryScreen(
    seriesList: List<CardsSeriesUi>,
    learnedItems: Set<String>,
    onBack: () -> Unit,
    onSeriesClick: (CardsSeriesUi) -> Unit
) {
    val copy = LocalAppCopy.current
    val isDark = isSystemInDarkTheme()
    // The header scrolls away with the series rows because it is the first item of this list. The
    // 96dp bottom padding leaves room under the last row.
    LazyColumn(modifier = Modifier.fillMaxSize().background(YueTheme.studyPageBackground()).statusBarsPadding(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 96.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            NavPill(copy.back, onBack)
            Spacer(Modifier.height(14.dp))
            // The two light colours go through adaptPaletteForDark with the current system theme,
            // so the banner gradient follows dark mode. Only the banner uses isDark.
            AppCard(
                Modifier.fillMaxWidth(),
                radius = 26,
                gradient = Brush.linearGradient(
                    adaptPaletteForDark(
                        listOf(Color(0xFFFFF7ED), Color(0xFFFFE8F0)),
                        isDark
                    )
                )
            ) { Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(copy.cardsTitle, color = YueTheme.text, fontSize = 34.sp, fontWeight = FontWeight.Black); Text(copy.cardsSubtitle, color = YueTheme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.Medium); Text(copy.seriesCount(seriesList.size), color = YueTheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Black) } }
        }
        // Series are shown two per row; each row is keyed by its joined series ids
        items(seriesList.chunked(2), key = { row -> row.joinToString("|") { it.id } }) { rowSeries -> CardsSeriesRowItem(rowSeries, onSeriesClick, learnedItems) }
    }
}
