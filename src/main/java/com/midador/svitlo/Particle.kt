/*
 * Immutable record of one particle's position, radius, speed, phase and drift.
 */
package com.midador.svitlo

data class Particle(
    val x: Float,
    val y: Float,
    val radius: Float,
    val speed: Float,
    val phase: Float,
    val drift: Float,
)
