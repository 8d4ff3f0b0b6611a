package com.elnoto.yueliuli

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.progress.LocalLearningSettings

// Dialogue context panel: scrolls to the current item and lists the learning items.
@Composable
private fun DialogueFocusThread(
    items: List<LearningItem>,
    currentIndex: Int,
    learningSettings: LocalLearningSettings,
    showTranslation: Boolean,
    onSelect: (Int) -> Unit
) {
    val dark = isSystemInDarkTheme()
    val lazyListState = rememberLazyListState()
    // Keyed on currentIndex alone, so the scroll reruns only when the selection moves, not when
    // items or settings change.
    LaunchedEffect(currentIndex) {
        // The bounds check stops a scroll when currentIndex is -1, or when it is past the end of a
        // shorter list. Out-of-range indexes leave the list where it is, and no row shows as
        // current.
        if (currentIndex in items.indices) {
            lazyListState.animateScrollToItem(currentIndex)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "对话上下文",
            color = YueTheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(14.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows are addressed by position, so the index passed to onSelect matches the one
            // compared with currentIndex.
            items(items.size) { index ->
                val item = items[index]
                val isCurrent = index == currentIndex
                val shape = RoundedCornerShape(YueTheme.cornerInner)
                val backgroundColor = if (isCurrent) YueColors.softBlueFor(dark) else YueTheme.surface
                val borderColor = if (isCurrent) YueTheme.primaryContainer else YueTheme.outline
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .animateContentSize()
                        .clip(shape)
                        .background(backgroundColor, shape)
                        .border(if (isCurrent) BorderStroke(2.dp, borderColor) else BorderStroke(1.dp, borderColor), shape)
                        .clickable { onSelect(index) }
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        Text(
                            when (index - currentIndex) {
                                -1 -> "上一句"
                                0 -> if (isCurrent) "当前句" else "句子 ${index + 1}"
                                1 -> "后一句"
                                else -> if (index < currentIndex) "前文 ${currentIndex - index}" else "后文 ${index - currentIndex}"
                            },
                            color = if (isCurrent) YueTheme.onPrimaryContainer else YueTheme.onSurface,
                            fontSize = 11.sp,
                            lineHeight = 14.sp,
                            fontWeight = if (isCurrent) FontWeight.Black else FontWeight.Bold
                        )
                        Text(
                            text = if (item.speaker.isBlank()) "句子 ${index + 1}" else item.speaker,
                            color = YueTheme.onSurface,
                            fontSize = 14.sp,
                            lineHeight = 18.sp,
                            fontWeight = if (isCurrent) FontWeight.Black else FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        LearnedText(
                            text = item.text,
                            style = if (isCurrent) {
                                TextStyle(
                                    color = YueTheme.onPrimary,
                                    fontSize = 16.sp,
                                    lineHeight = 22.sp,
                                    fontWeight = FontWeight.Black
                                )
                            } else {
                                TextStyle(
                                    color = YueTheme.onSurface,
                                    fontSize = 15.sp,
                                    lineHeight = 21.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            },
                            item = item,
                            showMarker = learningSettings.showHighlightMarkers,
                            lexiconKnobs = learningSettings.lexiconKnobs
                        )
                        // The translation shows only when the caller asks for it. It is capped at
                        // three lines so long translations do not stretch a row.
                        if (showTranslation) {
                            Text(
                                text = item.translation,
                                color = YueTheme.onSurface.copy(alpha = .82f),
                                fontSize = 11.sp,
                                lineHeight = 15.sp,
                                fontWeight = FontWeight.Normal,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
