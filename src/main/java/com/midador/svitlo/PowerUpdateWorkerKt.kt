package com.midador.svitlo

import java.time.LocalTime

// Scans minute by minute over the next day for the first slot whose status differs from now
fun findNextChange(now: LocalTime, schedule: Map<String, Int>): LocalTime? {
    val currentStatus = getStatusForTime(now, schedule)
    var checkTime = now.plusMinutes(1)
    // 1440 minutes is one day; LocalTime wraps at midnight, so the scan covers a full cycle.
    for (i in 0 until 1440) {
        val statusAtTime = getStatusForTime(checkTime, schedule)
        // Unscheduled slots never count as a change.
        if (statusAtTime != null && statusAtTime != currentStatus) {
            return checkTime
        }
        checkTime = checkTime.plusMinutes(1)
    }
    return null
}

fun getStatusForTime(time: LocalTime, schedule: Map<String, Int>): Int? {
    val hour = time.hour
    val minute = time.minute
    val halfHour = if (minute < 30) "00" else "30"
    val timeKey = String.format("%02d:%s", hour, halfHour)
    return schedule[timeKey]
}
