/*
 * Draws a theme's full-screen background. ThemedBackground paints the preset's solid background
 * colour and then layers one animated overlay over it, chosen by the preset's bgAnimation. Each
 * overlay runs its own infinite transition that loops a float from 0 to 1 with linear easing, and
 * its Canvas redraws from that value on every frame. The gradient overlay cycles the preset's
 * gradientColors. The particle and grid overlays both take their colour from particleColor.
 */
package com.midador.svitlo

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

// ─── Animated Backgrounds ────────────────────────────────────────────────────

@Composable
fun ThemedBackground(preset: AppThemePreset, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Base background colour (always drawn)
        Box(Modifier.fillMaxSize().background(preset.background))
        // NONE adds nothing, so only the base colour shows.
        when (preset.bgAnimation) {
            BgAnimation.GRADIENT_SHIFT -> GradientShiftBg(preset)
            BgAnimation.PARTICLES -> ParticlesBg(preset)
            BgAnimation.PULSE_GRID -> PulseGridBg(preset)
            BgAnimation.NONE -> {}
        }
    }
}

@Composable
fun GradientShiftBg(preset: AppThemePreset) {
    val colors = preset.gradientColors
    // With fewer than two colours no overlay is drawn, so only the base colour shows.
    if (colors.size < 2) return
    val infiniteTransition = rememberInfiniteTransition(label = "gradShift")
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(8000, easing = LinearEasing)),
        label = "gradOffset"
    )
    Canvas(Modifier.fillMaxSize()) {
        // Rotate the gradient colours based on progress
        val shifted = colors.mapIndexed { i, c ->
            val idx = ((i + (progress * colors.size).toInt()) % colors.size)
            // The shift is the whole part of progress times the list size, so the colours step
            // rather than blend. With 4 colours at progress 0.3 the shift is 1 and the list
            // becomes c1, c2, c3, c0.
            colors[idx]
        }
        // Repeating the first shifted colour at the end makes the gradient start and finish on the
        // same colour.
        drawRect(
            brush = Brush.verticalGradient(shifted + listOf(shifted.first())),
            alpha = 0.6f
        )
    }
}

@Composable
fun ParticlesBg(preset: AppThemePreset) {
    // Remembered without keys, so the 28 particles keep their random start positions for as long
    // as this stays in composition. Positions are 0..1 fractions of the canvas size.
    val particles = remember {
        List(28) {
            Particle(
                x = (0..1000).random() / 1000f,
                y = (0..1000).random() / 1000f,
                radius = (2..6).random().toFloat(),
                speed = 0.00008f + (0..5).random() * 0.00002f,
                phase = (0..1000).random() / 1000f * 2 * PI.toFloat(),
                drift = ((0..100).random() - 50) / 5000f
            )
        }
    }
    val infiniteTransition = rememberInfiniteTransition(label = "particles")
    val time by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(20000, easing = LinearEasing)),
        label = "particleTime"
    )
    Canvas(Modifier.fillMaxSize()) {
        particles.forEach { p ->
            val currentY = (p.y + time * p.speed * 10f) % 1f
            // Over one 20 s cycle, y advances at most 0.0018 of the height and is wrapped back
            // into range by % 1. Meanwhile x sways by up to drift, which is at most 0.01 of the
            // width in either direction.
            val currentX = p.x + sin(time * 2 * PI.toFloat() + p.phase) * p.drift
            // Alpha swings between 0.2 and 0.8 twice per cycle, so the clamp never cuts it.
            val alpha = (0.5f + sin(time * 2 * PI.toFloat() * 2 + p.phase) * 0.3f).coerceIn(0.1f, 0.8f)
            drawCircle(
                color = preset.particleColor.copy(alpha = alpha),
                radius = p.radius,
                center = Offset(size.width * currentX, size.height * currentY)
            )
        }
    }
}

@Composable
fun PulseGridBg(preset: AppThemePreset) {
    val infiniteTransition = rememberInfiniteTransition(label = "grid")
    val pulse by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing)),
        label = "gridPulse"
    )
    Canvas(Modifier.fillMaxSize()) {
        val cellSize = 48f
        // The +1 and the inclusive loops draw past the far edges. A 1080-wide canvas gives cols of
        // 23 and draws 24 columns, the last at x 1104.
        val cols = (size.width / cellSize).toInt() + 1
        val rows = (size.height / cellSize).toInt() + 1
        // Radial vignette ripple from center
        for (col in 0..cols) {
            for (row in 0..rows) {
                val cx = col * cellSize; val cy = row * cellSize
                // Dividing by width and height makes dist a fraction of the screen: 0 at the
                // centre and about 0.71 at the corners.
                val dx = (cx - size.width / 2f) / size.width
                val dy = (cy - size.height / 2f) / size.height
                val dist = sqrt(dx * dx + dy * dy)
                // The sine term spans -0.08 to 0.16, so the clamp hides the negative half. As
                // pulse grows the bright ring moves outward from the centre, one wave every 2 s.
                val alpha = (0.04f + sin(dist * 6f - pulse * 2 * PI.toFloat()) * 0.12f).coerceIn(0f, 0.18f)
                drawCircle(
                    color = preset.particleColor.copy(alpha = alpha),
                    radius = 2f,
                    center = Offset(cx, cy)
                )
            }
        }
        // Draw grid lines
        for (col in 0..cols) {
            drawLine(
                color = preset.particleColor.copy(alpha = 0.04f),
                start = Offset(col * cellSize, 0f),
                end = Offset(col * cellSize, size.height),
                strokeWidth = 0.5f
            )
        }
        for (row in 0..rows) {
            drawLine(
                color = preset.particleColor.copy(alpha = 0.04f),
                start = Offset(0f, row * cellSize),
                end = Offset(size.width, row * cellSize),
                strokeWidth = 0.5f
            )
        }
    }
}
