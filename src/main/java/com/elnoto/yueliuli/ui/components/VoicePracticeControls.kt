/*
 * Compose UI for a voice practice control: a round microphone button with a short status caption
 * below it. Both composables take the same two flags from the caller and only read them. Scoring
 * takes precedence over listening in both the caption and the button content. The button pulses
 * while listening and shows a progress spinner while scoring. A tap always goes straight to the
 * caller's onClick, whatever the state.
 */
package com.elnoto.yueliuli.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnoto.yueliuli.YueTheme

@Composable
fun UnifiedVoicePracticeControl(
    isListening: Boolean,
    isScoring: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        VoicePracticeMicButton(
            isListening = isListening,
            isScoring = isScoring,
            onClick = onClick
        )
        Text(
            text = when {
                // Scoring is checked first, so when both flags are true the caption says it is
                // scoring.
                isScoring -> "正在评分..."
                isListening -> "正在录音..."
                else -> "点击开始跟读"
            },
            color = YueTheme.mutedText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun VoicePracticeMicButton(
    isListening: Boolean,
    isScoring: Boolean,
    onClick: () -> Unit
) {
    val isDark = isSystemInDarkTheme()
    val pulseTransition = rememberInfiniteTransition(label = "practice_mic_pulse")
    // animateFloat is called only while listening, so otherwise the scale stays at 1. The value
    // goes from 1 to 1.08 over 700 ms and then reverses, making one full pulse 1.4 s.
    val pulseScale = if (isListening) {
        pulseTransition.animateFloat(
            initialValue = 1f,
            targetValue = 1.08f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 700),
                repeatMode = RepeatMode.Reverse
            ),
            label = "practice_mic_scale"
        ).value
    } else {
        1f
    }

    Box(
        modifier = Modifier
            .size(60.dp)
            .graphicsLayer {
                // graphicsLayer scales only the drawing, so layout still reserves 60 dp. At 1.08
                // the button is drawn about 64.8 dp wide without pushing the caption. Because it
                // comes before clip, background and border, they all scale together.
                scaleX = pulseScale
                scaleY = pulseScale
            }
            .clip(CircleShape)
            .background(
                if (isDark) Color(0xFF2B2C30)
                else Color.White.copy(alpha = 0.90f)
            )
            .border(
                1.2.dp,
                if (isListening) Color(0xFFE5484D)
                else if (isDark) YueTheme.border else Color(0x1F000000),
                CircleShape
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The spinner replaces the icon even if isListening is also true.
        if (isScoring) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = YueTheme.primary,
                strokeWidth = 2.4.dp
            )
        } else {
            // The stop glyph is drawn at 20 sp, smaller than the 24 sp microphone.
            Text(
                if (isListening) "■" else "🎤",
                color = if (isListening) Color(0xFFE5484D) else YueTheme.primary,
                fontSize = if (isListening) 20.sp else 24.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
