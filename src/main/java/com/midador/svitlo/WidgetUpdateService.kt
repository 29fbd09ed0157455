/*
 * Keeps a home-screen widget's power status current by periodically downloading an outage schedule
 * and storing what it says about now in DataStore. start delegates to the scheduler, which
 * enqueues one uniquely named periodic WorkManager job whose runs each call fetchAndUpdate.
 * fetchAndUpdate reads the chosen region and group from the same DataStore, fetches the schedule,
 * writes the current status and next change time, then redraws every SvitloWidget.
 */
package com.midador.svitlo

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Interval in minutes, 30 when the key has never been written.
 */
private suspend fun getInterval(context: Context): Int {
    val prefs = context.dataStore.data.first()
    return prefs[intPreferencesKey("widget_refresh_interval")] ?: 30
}

object WidgetUpdateService {
    suspend fun start(context: Context) = WidgetRefreshScheduler.schedule(context)
}

object WidgetRefreshScheduler {
    // Arms (or re-arms) fetchAndUpdate every getInterval minutes; WorkManager keeps it while the app is installed.
    suspend fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(getInterval(context).toLong(), TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("WidgetRefresh", ExistingPeriodicWorkPolicy.UPDATE, request)
    }
}

class WidgetRefreshWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        fetchAndUpdate(applicationContext)
        // Always success because fetchAndUpdate catches its own exceptions, so a failed fetch is
        // not retried until the next period.
        return Result.success()
    }
}

suspend fun fetchAndUpdate(context: Context) {
    try {
        val dataStore = context.dataStore
        val prefs = dataStore.data.first()
        val region = prefs[stringPreferencesKey("region")] ?: "poltavska-oblast"
        val group = prefs[stringPreferencesKey("group")] ?: "1.2"

        // After 10000 ms withTimeout throws, the catch below absorbs it, and nothing is written.
        val response = withTimeout(10000) { RetrofitInstance.api.getSchedule() }
        val regionData = response.regions.find { it.cpu == region }
        // If the region, group or today's date is absent, the result is null, no preference is
        // written, and the widget redraws with the old values.
        val todaySchedule = regionData?.schedule?.get(group)?.get(response.date_today)

        if (todaySchedule != null) {
            val nowTime = LocalTime.now()
            // A time the schedule does not resolve counts as status 1, which is stored as true
            // below.
            val currentStatus = getStatusForTime(nowTime, todaySchedule) ?: 1
            val nextChange = findNextChange(nowTime, todaySchedule)

            // Uses the change's hour and minute, on tomorrow's date when the scan found it past
            // midnight; 0 means no change within a day.
            val millis = if (nextChange != null) {
                // Example: at 22:40 with a change at 01:00, 01:00 is before 22:40, so the target
                // is 01:00 tomorrow.
                LocalDateTime.now()
                    .withHour(nextChange.hour)
                    .withMinute(nextChange.minute)
                    .withSecond(0)
                    .plusDays(if (nextChange.isBefore(nowTime)) 1 else 0)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            } else 0L

            dataStore.edit { p ->
                p[POWER_STATUS_KEY] = currentStatus == 1
                p[longPreferencesKey("target_millis")] = millis
                // For a change at 7:05 this stores "07:05".
                p[stringPreferencesKey("next_change_time")] = nextChange?.let { String.format("%02d:%02d", it.hour, it.minute) } ?: ""
            }
        }

        // The widget is only refreshed when the fetch above did not fail
        SvitloWidget().updateAll(context)
    } catch (e: Exception) { }
}
