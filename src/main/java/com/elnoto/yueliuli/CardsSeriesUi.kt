/*
 * Bundles a card series' display fields, gradient colors and learning packs.
 */
package com.elnoto.yueliuli

import androidx.compose.ui.graphics.Color
import com.elnoto.yueliuli.content.LearningPack

data class CardsSeriesUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val emoji: String,
    val gradient: List<Color>,
    val packs: List<LearningPack>
) {
    /**
     * Summed once at construction over every pack's items, so an empty packs list gives 0.
     */
    val itemCount: Int = packs.sumOf { it.items.size }
}
