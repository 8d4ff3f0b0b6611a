/*
 * Holds one topic group's display fields, its color and a list of pack ids.
 */
package com.elnoto.yueliuli

import androidx.compose.ui.graphics.Color

data class BasicsTopicGroup(
    val id: String,
    val title: String,
    val weekLabel: String,
    val emoji: String,
    val color: Color,
    val packIds: List<String>
)
