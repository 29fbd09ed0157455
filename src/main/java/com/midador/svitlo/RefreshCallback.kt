/*
 * Handles a widget action by reading the saved region, group and possible-outage setting, fetching
 * the schedule with a ten-second limit, and storing whether power is on now and when the status
 * next changes. Slots are half-hour keys such as "14:30", taken from the Kyiv clock.
 * findNextChange walks later slots of today, comparing each through effectiveStatus with the
 * current one. Fetch or storage failures are swallowed, so the widget is still re-rendered from
 * stored data and a refresh is scheduled again.
 */
package com.midador.svitlo

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.updateAll
import androidx.glance.appwidget.action.ActionCallback
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class RefreshCallback : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // 1. Fetch fresh data
        try {
            val prefs = context.dataStore.data.first()
            val selectedRegion = prefs[stringPreferencesKey("region")] ?: "poltavska-oblast"
            val selectedGroup = prefs[stringPreferencesKey("group")] ?: "1.2"
            val ignorePossible = prefs[booleanPreferencesKey("ignore_possible_outage")] ?: false

            // Going past ten seconds throws TimeoutCancellationException, which the catch below
            // absorbs like any other failure.
            val response = withTimeout(10_000) { RetrofitInstance.api.getSchedule() }
            // An unknown region or group, or no entry for date_today, leaves this null, and the
            // stored status stays as it was.
            val scheduleData = response.regions
                .find { it.cpu == selectedRegion }
                ?.schedule
                ?.get(selectedGroup)
                ?.get(response.date_today)

            if (scheduleData != null) {
                val timeZone = ZoneId.of("Europe/Kyiv")
                val now = LocalTime.now(timeZone)
                // The time is rounded down to its slot, so 14:47 gives "14:30" and 09:05 gives
                // "09:00"; a missing slot counts as power.
                val currentTimeKey = "%02d:%02d".format(now.hour, if (now.minute < 30) 0 else 30)
                var currentStatusValue = scheduleData[currentTimeKey] ?: 1

                if (currentStatusValue == 2) {
                    // At 14:47 this gives the key "15:00"; a missing next slot counts as 0, so the
                    // status stays 2.
                    val nextHour = if (now.minute < 30) now.hour else now.hour + 1
                    val nextMinute = if (now.minute < 30) 30 else 0
                    val nextTimeKey = "%02d:%02d".format(nextHour, nextMinute)
                    val nextStatus = scheduleData[nextTimeKey] ?: 0
                    // "Only outages" mode: a possible outage followed by power counts as power
                    if (nextStatus == 1 && ignorePossible) currentStatusValue = 1
                }

                val isPower = currentStatusValue == 1
                // Stored as "HH:mm", or as an empty string when no change is found before
                // midnight.
                val nextChange = findNextChange(now, scheduleData, null, ignorePossible)

                context.dataStore.edit {
                    it[POWER_STATUS_KEY] = isPower
                    it[stringPreferencesKey("next_change_time")] = nextChange?.let { t ->
                        "%02d:%02d".format(t.hour, t.minute)
                    } ?: ""
                }
            }
        } catch (e: Exception) {
            // Fetch failed — still re-render with cached data
        }

        // 2. Re-render widget
        SvitloWidget().updateAll(context)

        // 3. Re-schedule
        WidgetRefreshScheduler.schedule(context)
    }

    private fun findNextChange(
        currentTime: LocalTime,
        scheduleData: Map<String, Int>,
        tomorrowData: Map<String, Int>?,
        ignorePossible: Boolean
    ): LocalTime? {
        val currentTimeKey =
            "%02d:%02d".format(currentTime.hour, if (currentTime.minute < 30) 0 else 30)
        // Without an entry for the current slot, no next change is reported.
        val currentStatusValue =
            scheduleData[currentTimeKey] ?: return null
        val currentEffective =
            effectiveStatus(currentTimeKey, currentStatusValue, scheduleData, ignorePossible)

        // At 14:10 the scan starts at "14:30", and at 14:40 it starts at "15:00"; missing keys are
        // skipped, and the first slot whose effective status differs is returned.
        for (hour in currentTime.hour until 24) {
            val minutesToCheck = if (hour == currentTime.hour) {
                if (currentTime.minute < 30) listOf(30) else emptyList()
            } else {
                listOf(0, 30)
            }
            for (minute in minutesToCheck) {
                val key = "%02d:%02d".format(hour, minute)
                val value = scheduleData[key] ?: continue
                if (effectiveStatus(key, value, scheduleData, ignorePossible) != currentEffective) {
                    return LocalTime.of(hour, minute)
                }
            }
        }
        return null
    }

    // A possible outage (2) counts as power when the next slot has power and possible outages are ignored
    private fun effectiveStatus(
        key: String,
        raw: Int,
        scheduleData: Map<String, Int>,
        ignorePossible: Boolean
    ): Int {
        if (raw != 2) return raw
        val parts = key.split(":")
        val hour = parts[0].toInt()
        val minute = parts[1].toInt()
        val nextHour = if (minute == 30) hour + 1 else hour
        val nextMinute = if (minute == 30) 0 else 30
        // The 23:30 slot has no following slot today, so its raw value is kept.
        if (nextHour > 23) return raw
        val nextKey = "%02d:%02d".format(nextHour, nextMinute)
        val nextHasPower = scheduleData[nextKey] == 1
        return if (nextHasPower && ignorePossible) 1 else raw
    }

}
