package com.midador.svitlo

/**
 * NONE is used only by Default and PULSE_GRID only by Cyberpunk.
 */
enum class BgAnimation {
    NONE,              // без анімації, статичний фон
    GRADIENT_SHIFT,    // плавна зміна градієнта
    PARTICLES,         // частинки що дрейфують
    PULSE_GRID         // пульсуюча сітка (кіберпанк)
}
