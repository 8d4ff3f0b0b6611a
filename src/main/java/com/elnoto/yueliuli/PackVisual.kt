package com.elnoto.yueliuli

import androidx.compose.ui.graphics.Color

/**
 * Display style of a pack: an emoji, gradient colors and an accent color.
 */
private data class PackVisual(
    val emoji: String,
    val gradient: List<Color>,
    val accent: Color
)
