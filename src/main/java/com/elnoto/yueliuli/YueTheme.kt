/*
 * Supplies app colours and background brushes. The accent colours are fixed, while text,
 * mutedText, surface, border and both brushes choose their values through isSystemInDarkTheme, so
 * they can only be read inside composition.
 */
package com.elnoto.yueliuli

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object YueTheme {
    val primary = Color(0xFF5BBFD3)
    val peach = Color(0xFFFFB5B5)
    val rose = Color(0xFFF7CAC9)
    val lavender = Color(0xFFE6E6FA)
    val mint = Color(0xFFB5E8CC)

    /**
     * A custom getter rather than a stored value, so each read checks the system setting again and
     * follows theme switches.
     */
    val text: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFF7F8FA) else Color(0xFF111827)

    val mutedText: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF98989D) else Color(0xFF6B7280)

    val surface: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF3A3A3C) else Color.White

    val border: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF48484A) else Color(0xFFE5E7EB)

    @Composable
    fun studyPageBackground(): Brush {
        // Flat page colour expressed as a two-stop gradient of the same colour
        val color = if (isSystemInDarkTheme()) Color(0xFF1C1C1E) else Color(0xFFF7F8FA)
        return Brush.linearGradient(
            listOf(
                color,
                color,
            )
        )
    }

    /**
     * Dark mode uses a two-colour gradient; light mode spaces three pastel stops evenly along the
     * gradient's default diagonal.
     */
    @Composable
    fun dreamyBackground(): Brush = if (isSystemInDarkTheme()) {
        Brush.linearGradient(
            listOf(
                Color(0xFF1C1C1E),
                Color(0xFF2C2C2E),
            )
        )
    } else {
        Brush.linearGradient(
            listOf(
                Color(0xFFFFF0F5),
                Color(0xFFF8F0FF),
                Color(0xFFF0F8FF),
            )
        )
    }
}
