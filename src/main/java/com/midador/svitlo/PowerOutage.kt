/*
 * Holds an outage's start and end times and whether it is only possible.
 */
package com.midador.svitlo

import java.time.LocalTime

data class PowerOutage(
    val start: LocalTime,
    val end: LocalTime,
    val isPossible: Boolean = false
)
