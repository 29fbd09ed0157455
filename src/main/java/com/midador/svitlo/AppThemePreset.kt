/*
 * Bundles one selectable theme: id, Ukrainian and English names, emoji, palette colors, a nav bar
 * style number and a background animation, with gradient and particle colors optional.
 */
package com.midador.svitlo

import androidx.compose.ui.graphics.Color

data class AppThemePreset(
    val id: Int,
    val nameUkr: String,
    val nameEng: String,
    val emoji: String,
    val background: Color,
    val surface: Color,
    val card: Color,
    val cardAlt: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val redOff: Color,
    val yellow: Color,
    val navBarStyle: Int,
    val bgAnimation: BgAnimation,
    val gradientColors: List<Color> = emptyList(),
    val particleColor: Color = Color.White,
)
