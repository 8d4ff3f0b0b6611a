package com.elnoto.yueliuli

import androidx.compose.ui.graphics.Color

/**
 * Display metadata for a card series, without its packs attached.
 */
private data class CardsSeriesDefinitionUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val emoji: String,
    val gradient: List<Color>
)
