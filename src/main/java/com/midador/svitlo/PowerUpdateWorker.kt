/*
 * Background job that fetches the outage schedule, finds the current half-hour status and the next
 * time it changes, and stores both in DataStore. It then refreshes the widget and sends advance
 * notices. Region, group, language and notice lead times come from DataStore, with defaults. Clock
 * times map onto schedule keys by flooring to the half hour, and the DataStore edit finishes
 * before the widget refresh is requested.
 */
package com.midador.svitlo

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

class PowerUpdateWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    // Schedule keys are half-hour slots such as "14:00" or "14:30"
    private fun getStatusForTime(time: LocalTime, schedule: Map<String, Int>): Int? {
        // Minutes are floored to the slot start, so 14:47 becomes "14:30" and 9:05 becomes
        // "09:00".
        val timeKey = String.format("%02d:%02d", time.hour, if (time.minute < 30) 0 else 30)
        return schedule[timeKey]
    }

    override suspend fun doWork(): Result {
        val notifier = NotificationHelper(applicationContext)
        val prefs = applicationContext.dataStore.data.first()
        val region = prefs[stringPreferencesKey("region")] ?: "poltavska-oblast"
        val group = prefs[stringPreferencesKey("group")] ?: "1.2"
        val isEn = prefs[booleanPreferencesKey("is_english")] ?: false
        // A stored "5,x,15" yields [5, 15], because entries that are not integers are dropped; a
        // missing setting gives 5 and 15 minutes.
        val notifyModes = prefs[stringPreferencesKey("notify_modes")]?.split(",")?.mapNotNull { it.toIntOrNull() } ?: listOf(5, 15)

        return try {
            val response = RetrofitInstance.api.getSchedule()
            val schedule = response.regions.find { it.cpu == region }?.schedule?.get(group)?.get(response.date_today) ?: return Result.failure()
            val now = LocalTime.now()
            val status = getStatusForTime(now, schedule) ?: return Result.failure()
            val nextChangeTime = findNextChange(now, schedule)

            applicationContext.dataStore.edit { prefs ->
                prefs[POWER_STATUS_KEY] = status == 1
                // Example: at 23:50, a change found at 00:30 is before now, so one day is added;
                // seconds are zeroed.
                val targetMillis = if (nextChangeTime != null) {
                    // A change before now was found past midnight, so it is tomorrow.
                    val target = LocalDateTime.now().withHour(nextChangeTime.hour).withMinute(nextChangeTime.minute).withSecond(0)
                        .plusDays(if (nextChangeTime.isBefore(now)) 1 else 0)
                    target.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                } else {
                    0L
                }
                prefs[longPreferencesKey("target_millis")] = targetMillis
                prefs[stringPreferencesKey("next_change")] = ""
                prefs[stringPreferencesKey("next_change_time")] = nextChangeTime?.let { String.format("%02d:%02d", it.hour, it.minute) } ?: ""
            }

            SvitloWidget().updateAll(applicationContext)
            // Each lead time looks up the slot that many minutes ahead and notifies only if that
            // slot exists and differs from the current status.
            notifyModes.forEach { mins ->
                val s = getStatusForTime(now.plusMinutes(mins.toLong()), schedule)
                if (s != null && s != status) notifier.sendAdvanceNotification(s == 1, mins, isEn)
            }
            Result.success()
        } catch (e: Exception) { Result.retry() }
    }
}

// Scans minute by minute over the next day for the first slot whose status differs from now
fun findNextChange(now: LocalTime, schedule: Map<String, Int>): LocalTime? {
    val currentStatus = getStatusForTime(now, schedule)
    var checkTime = now.plusMinutes(1)
    // LocalTime arithmetic wraps past midnight, so these one-minute steps cover a full day
    // starting one minute after now.
    for (i in 0 until 1440) {
        val statusAtTime = getStatusForTime(checkTime, schedule)
        // A missing slot is skipped rather than treated as a change, and the first scanned minute
        // inside the differing slot is returned.
        if (statusAtTime != null && statusAtTime != currentStatus) {
            return checkTime
        }
        checkTime = checkTime.plusMinutes(1)
    }
    return null
}

/**
 * Uses the same half-hour flooring as the worker's private copy; findNextChange calls this
 * top-level version.
 */
fun getStatusForTime(time: LocalTime, schedule: Map<String, Int>): Int? {
    val hour = time.hour
    val minute = time.minute
    val halfHour = if (minute < 30) "00" else "30"
    val timeKey = String.format("%02d:%s", hour, halfHour)
    return schedule[timeKey]
}
