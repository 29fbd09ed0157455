package com.midador.svitlo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import com.midador.svitlo.AppThemes

// ─── Theme ────────────────────────────────────────────────────────────────────
@Composable
fun SvitloTheme(themeMode: Int, content: @Composable () -> Unit) {
    val preset = AppThemes.getById(themeMode)
    val colors = darkColorScheme(
        primary = preset.accent,
        onPrimary = preset.background,
        secondary = preset.yellow,
        secondaryContainer = preset.cardAlt,
        onSecondaryContainer = preset.textPrimary,
        background = preset.background,
        onBackground = preset.textPrimary,
        surface = preset.surface,
        onSurface = preset.textPrimary,
        surfaceVariant = preset.cardAlt,
        onSurfaceVariant = preset.textSecondary,
        surfaceContainer = preset.surface,
        surfaceContainerHighest = preset.card,
        outline = preset.textSecondary,
        error = preset.redOff,
    )
    MaterialTheme(colorScheme = colors, content = content)
}
