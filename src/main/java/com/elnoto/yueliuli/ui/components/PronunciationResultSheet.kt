package com.elnoto.yueliuli.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.YueTheme
import com.elnoto.yueliuli.practice.PronunciationScore

/**
 * Bottom sheet with one scored attempt: the overall score, its three parts and the feedback line.
 * Retry and close are left to the caller; dragging the sheet away counts as close.
 */
@Composable
fun PronunciationResultSheet(
    score: PronunciationScore,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("${score.score}", color = YueTheme.primary, fontSize = 48.sp, fontWeight = FontWeight.Black)
            Text(
                "准确度 ${score.accuracy} · 完整度 ${score.completeness} · 流利度 ${score.fluency}",
                color = YueTheme.mutedText,
                fontSize = 13.sp
            )
            Text(score.feedback, color = YueTheme.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onRetry) { Text("再试一次") }
                OutlinedButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}
