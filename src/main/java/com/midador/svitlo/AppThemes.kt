/*
 * Defines a fixed catalog of eight theme presets and a lookup that never fails on a bad id. Every
 * preset sets each palette field explicitly. gradientColors is filled only for the GRADIENT_SHIFT
 * presets and stays empty for the rest. particleColor is overridden everywhere except Default,
 * which keeps the white default. Callers reach presets through getById, which indexes the list
 * directly, so the order of entries in all must stay in step with their id values.
 */
package com.midador.svitlo

import androidx.compose.ui.graphics.Color

/**
 * A singleton, so the preset list is built once on first access and shared by every reader. The
 * presets are data class instances with only val fields, so a reader cannot change a preset in
 * place.
 */
object AppThemes {
    /**
     * Entries sit at positions 0 to 7 with ids 0 to 7 in the same order. A new preset must be
     * appended with the next id: inserting one mid-list would shift every later position away from
     * its id, since getById goes by position. Each gradient list starts and ends on its own
     * preset's background color and mirrors around its middle stop. For example, Midnight runs
     * through five stops and returns to 0xFF020815. navBarStyle is a bare Int, with values 0 to 4
     * used here and style 3 shared by four presets.
     */
    val all = listOf(
        // 1. Стандартна
        AppThemePreset(
            id = 0, nameUkr = "Стандартна", nameEng = "Default", emoji = "⚡",
            background = Color(0xFF000000),
            surface = Color(0xFF0D0D0D),
            card = Color(0xFF141414),
            cardAlt = Color(0xFF1A1A1A),
            textPrimary = Color(0xFFFFFFFF),
            textSecondary = Color(0xFF9E9E9E),
            accent = Color(0xFF00C853),
            redOff = Color(0xFFFF1744),
            yellow = Color(0xFFFFD600),
            navBarStyle = 0, bgAnimation = BgAnimation.NONE
        ),
        // 2. Північ
        AppThemePreset(
            id = 1, nameUkr = "Північ", nameEng = "Midnight", emoji = "🌙",
            background = Color(0xFF020815),
            surface = Color(0xFF071020),
            card = Color(0xFF0C1A30),
            cardAlt = Color(0xFF102040),
            textPrimary = Color(0xFFE8F0FF),
            textSecondary = Color(0xFF6B8CAE),
            accent = Color(0xFF4FC3F7),
            redOff = Color(0xFFEF5350),
            yellow = Color(0xFFFFCC02),
            navBarStyle = 1, bgAnimation = BgAnimation.GRADIENT_SHIFT,
            gradientColors = listOf(
                Color(0xFF020815), Color(0xFF071428), Color(0xFF0A1C3A),
                Color(0xFF071428), Color(0xFF020815)
            ),
            particleColor = Color(0xFF4FC3F7)
        ),
        // 3. Ліс
        AppThemePreset(
            id = 2, nameUkr = "Ліс", nameEng = "Forest", emoji = "🌲",
            background = Color(0xFF020D06),
            surface = Color(0xFF071A0C),
            card = Color(0xFF0C2214),
            cardAlt = Color(0xFF102A18),
            textPrimary = Color(0xFFE8F5E9),
            textSecondary = Color(0xFF66A673),
            accent = Color(0xFF69F0AE),
            redOff = Color(0xFFFF6E6E),
            yellow = Color(0xFFFFE57F),
            navBarStyle = 4, bgAnimation = BgAnimation.PARTICLES,
            particleColor = Color(0xFF69F0AE)
        ),
        // 4. Кіберпанк
        AppThemePreset(
            id = 3, nameUkr = "Кіберпанк", nameEng = "Cyberpunk", emoji = "🤖",
            background = Color(0xFF050008),
            surface = Color(0xFF0D0012),
            card = Color(0xFF140018),
            cardAlt = Color(0xFF1A0020),
            textPrimary = Color(0xFFF0E8FF),
            textSecondary = Color(0xFF9B59B6),
            accent = Color(0xFFFFFF00),
            redOff = Color(0xFFFF0055),
            yellow = Color(0xFFFF6B00),
            navBarStyle = 3, bgAnimation = BgAnimation.PULSE_GRID,
            particleColor = Color(0xFFFFFF00)
        ),
        // 5. Вишня
        AppThemePreset(
            id = 4, nameUkr = "Вишня", nameEng = "Cherry", emoji = "🍒",
            background = Color(0xFF0D0007),
            surface = Color(0xFF180010),
            card = Color(0xFF220018),
            cardAlt = Color(0xFF2A0020),
            textPrimary = Color(0xFFFFF0F5),
            textSecondary = Color(0xFF9E6070),
            accent = Color(0xFFFF4081),
            redOff = Color(0xFFFF1744),
            yellow = Color(0xFFFFAB40),
            navBarStyle = 3, bgAnimation = BgAnimation.GRADIENT_SHIFT,
            gradientColors = listOf(
                Color(0xFF0D0007), Color(0xFF1A000F), Color(0xFF220018),
                Color(0xFF1A000F), Color(0xFF0D0007)
            ),
            particleColor = Color(0xFFFF4081)
        ),
        // 6. Арктика
        AppThemePreset(
            id = 5, nameUkr = "Арктика", nameEng = "Arctic", emoji = "🧊",
            background = Color(0xFFF0F8FF),
            surface = Color(0xFFFFFFFF),
            card = Color(0xFFFFFFFF),
            cardAlt = Color(0xFFE8F4FF),
            textPrimary = Color(0xFF0D1B2A),
            textSecondary = Color(0xFF5B7FA6),
            accent = Color(0xFF0288D1),
            redOff = Color(0xFFD50000),
            yellow = Color(0xFFF57F17),
            navBarStyle = 2, bgAnimation = BgAnimation.GRADIENT_SHIFT,
            gradientColors = listOf(
                Color(0xFFF0F8FF), Color(0xFFE3F2FD), Color(0xFFF0F8FF)
            ),
            particleColor = Color(0xFF90CAF9)
        ),
        // 7. Захід сонця
        AppThemePreset(
            id = 6, nameUkr = "Захід сонця", nameEng = "Sunset",emoji = "🌅",
            background = Color(0xFF0D0500),
            surface = Color(0xFF180A00),
            card = Color(0xFF221000),
            cardAlt = Color(0xFF2A1500),
            textPrimary = Color(0xFFFFF3E0),
            textSecondary = Color(0xFF9E7050),
            accent = Color(0xFFFF6D00),
            redOff = Color(0xFFDD2C00),
            yellow = Color(0xFFFFD740),
            navBarStyle = 3, bgAnimation = BgAnimation.GRADIENT_SHIFT,
            gradientColors = listOf(
                Color(0xFF0D0500), Color(0xFF1A0A00), Color(0xFF2A1000),
                Color(0xFF1A0A00), Color(0xFF0D0500)
            ),
            particleColor = Color(0xFFFF6D00)
        ),
        // 8. Безодня
        AppThemePreset(
            id = 7, nameUkr = "Безодня", nameEng = "Neon Abyss", emoji= "🌌",
            background = Color(0xFF04000D),
            surface = Color(0xFF080018),
            card = Color(0xFF0E0026),
            cardAlt = Color(0xFF140030),
            textPrimary = Color(0xFFF3E8FF),
            textSecondary = Color(0xFF7B5EA7),
            accent = Color(0xFFD500F9),
            redOff = Color(0xFFFF1744),
            yellow = Color(0xFFFFEA00),
            navBarStyle = 3, bgAnimation = BgAnimation.PARTICLES,
            particleColor = Color(0xFFD500F9)
        ),
    )
    /**
     * Treats id as a list index. getById(3) returns Cyberpunk, while any id outside 0 to 7, such
     * as 8 or -1, falls back to the first entry, Default, instead of throwing. The result is
     * correct only while each preset's id equals its position in all, because the id field itself
     * is never read here.
     */
    fun getById(id: Int) = all.getOrElse(id) { all[0] }
}
