/*
 * Holds the app's screen state as Compose snapshot state and fills it from a remote schedule: load
 * fetches every region, picks the selected region and group, and stores today's and tomorrow's
 * half-hour slot maps keyed "HH:mm". Those maps feed a chain of helpers, isPossibleOutageSlot,
 * getEffectiveStatus, getStatusForTime and findNextChange, which the widget update, status-change
 * notifications and advance alarms share. Settings and saved locations go through DataStore
 * preferences in saveSettings and loadSettings, and loadSettings ends by calling load so the fetch
 * uses the restored region and group. startAutoRefresh repeats load every 30 seconds, and
 * lastStatus and sentNotificationKeys carry state between calls.
 */
package com.midador.svitlo

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// ─── ViewModel ────────────────────────────────────────────────────────────────
class StatusViewModel : ViewModel() {

    var isPro by mutableStateOf(false)

    /**
     * These defaults match the fallbacks in loadSettings, and load replaces the group when the
     * fetched region does not offer it.
     */
    var selectedRegionCpu by mutableStateOf("poltavska-oblast")
    var selectedGroup by mutableStateOf("1.2")
    var isEnglish by mutableStateOf(false)
    var themeMode by mutableIntStateOf(0)

    /**
     * When true, getEffectiveStatus reports possible-outage slots as 1, so they count as power on
     * everywhere.
     */
    var ignorePossibleOutage by mutableStateOf(false)

    var notifyPowerOn by mutableStateOf(true)
    var notifyPowerOff by mutableStateOf(true)
    /**
     * Minutes-before values for advance alarms, saved as a comma-joined string, so the default is
     * stored as "5,15".
     */
    var selectedNotificationModes = androidx.compose.runtime.mutableStateListOf(5, 15)

    var allRegions by mutableStateOf<List<Region>>(emptyList())
    var availableGroups by mutableStateOf<List<String>>(emptyList())

    /**
     * Null until a region is loaded. After a failed load it becomes an empty map, so
     * getStatusForTime then returns 0 for every time instead of null.
     */
    var todaySchedule by mutableStateOf<Map<String, Int>?>(null)
    var tomorrowSchedule by mutableStateOf<Map<String, Int>?>(null)
    /**
     * Used as the date key inside each group's schedule, both in load and in
     * getScheduleForLocation.
     */
    var dateToday by mutableStateOf<String?>(null)
    var dateTomorrow by mutableStateOf("")

    var oblastSearchQuery by mutableStateOf("")
    var lastUpdatedTime by mutableStateOf<LocalTime?>(null)

    var widgetRefreshInterval by mutableIntStateOf(30)
    
    // Slot start times ("HH:mm") that are not marked as possible outages
    val userIgnoredSlots = mutableStateSetOf<String>()

    /**
     * Effective status seen by the previous load. It starts null, so the first load never sends a
     * status-change notification.
     */
    private var lastStatus: Int? = null

    var notificationHelper: NotificationHelper? = null

    fun t(ukr: String, eng: String) = if (isEnglish) eng else ukr

    fun getRegionDisplayName(region: Region): String =
        if (isEnglish) region.name_en else region.name_ua

    /**
     * An empty query matches every region, because contains("") is always true.
     */
    fun getFilteredRegions(): List<Region> =
        allRegions.filter { region ->
            getRegionDisplayName(region).contains(oblastSearchQuery, ignoreCase = true)
        }

    var savedLocations = androidx.compose.runtime.mutableStateListOf<SavedLocation>()
    private var refreshJob: kotlinx.coroutines.Job? = null

    /** Возвращает true, если слот со статусом 2 стоит прямо перед слотом со статусом 1. */
    fun isPossibleOutageSlot(timeKey: String, schedule: Map<String, Int>): Boolean {
        if (schedule[timeKey] != 2) return false
        // Expects "H:M" with minutes 0 or 30. Fewer than two parts or non-numeric text throws. Any
        // minute other than 30 is treated as the :00 half, whose next slot is :30.
        val (hStr, mStr) = timeKey.split(":")
        val h = hStr.toInt()
        val m = mStr.toInt()
        val nextM = if (m == 30) 0 else 30
        val nextH = if (m == 30) h + 1 else h
        // Example: "13:30" with status 2 checks "14:00" and returns true only if that slot is 1.
        // "23:30" has no later slot today, so it returns false.
        if (nextH > 23) return false
        return schedule[String.format("%02d:%02d", nextH, nextM)] == 1
    }

    fun getEffectiveStatus(timeKey: String, schedule: Map<String, Int>): Int {
        // A slot missing from the map yields 0, which differs from every real status, so
        // findNextChange treats gaps as a change.
        val s = schedule[timeKey] ?: return 0
        
        // A possible-outage slot is 3, or 1 when ignored globally or for this slot
        if (s == 2 && isPossibleOutageSlot(timeKey, schedule)) {
            return if (!ignorePossibleOutage && timeKey !in userIgnoredSlots) 3 else 1
        }
        
        return s
    }

    /** Возвращает эффективный статус на заданное время (или null если данных нет). */
    fun getStatusForTime(time: LocalTime): Int? {
        val today = todaySchedule ?: return null
        val h = time.hour
        val m = time.minute
        // Rounds the minute down to its slot, e.g. 14:47 becomes "14:30".
        val timeKey = String.format("%02d:%02d", h, if (m < 30) 0 else 30)
        return getEffectiveStatus(timeKey, today)
    }

    /** Generalized find next change function. */
    fun findNextChange(currentTime: LocalTime, today: Map<String, Int>, tomorrow: Map<String, Int>?): LocalTime? {
        // The status to compare against comes from todaySchedule through getStatusForTime, not
        // from the today parameter, and a null todaySchedule ends the search.
        val targetStatus = getStatusForTime(currentTime) ?: return null
        
        // The scan starts at the next half-hour boundary: at 10:10 it first checks 10:30, and at
        // 10:40 it first checks 11:00.
        for (h in currentTime.hour until 24) {
            val minutes = if (h == currentTime.hour) {
                if (currentTime.minute < 30) listOf(30) else emptyList()
            } else listOf(0, 30)
            
            for (m in minutes) {
                val timeKey = String.format("%02d:%02d", h, m)
                val status = getEffectiveStatus(timeKey, today)
                if (status != targetStatus) {
                    return LocalTime.of(h, m)
                }
            }
        }
        
        if (tomorrow != null) {
            // Zero-padded "HH:mm" keys sort alphabetically in time order, so tomorrow is scanned
            // from its earliest slot. The returned LocalTime carries no date.
            val tomorrowKeys = tomorrow.keys.sorted()
            for (timeKey in tomorrowKeys) {
                val (hStr, mStr) = timeKey.split(":")
                val h = hStr.toInt(); val m = mStr.toInt()
                val status = getEffectiveStatus(timeKey, tomorrow)
                if (status != targetStatus) {
                    return LocalTime.of(h, m)
                }
            }
        }
        
        return null
    }

    /** A change from findNextChange that is not later today came from tomorrow's schedule. */
    fun isChangeToday(currentTime: LocalTime, nextChange: LocalTime): Boolean {
        // Example: at 22:00 a change returned for 03:00 is not after now, so it is treated as
        // tomorrow's.
        val today = todaySchedule ?: return false
        val timeKey = String.format("%02d:%02d", nextChange.hour, nextChange.minute)
        return nextChange.isAfter(currentTime) && getEffectiveStatus(timeKey, today) != getStatusForTime(currentTime)
    }

    /**
     * Each add or remove rewrites the whole settings set through saveSettings.
     */
    fun addLocation(location: SavedLocation, context: Context) {
        savedLocations.add(location)
        saveSettings(context)
    }

    fun removeLocation(location: SavedLocation, context: Context) {
        savedLocations.remove(location)
        saveSettings(context)
    }

    fun getScheduleForLocation(location: SavedLocation): Map<String, Int>? {
        // Walks region by cpu, then group, then dateToday, and returns null if any level is
        // missing, including before the first load sets dateToday.
        val region = allRegions.find { it.cpu == location.regionCpu } ?: return null
        val schedule = region.schedule ?: return null
        val todayData = schedule[location.group] ?: return null
        return todayData[dateToday]
    }

    fun getEffectiveStatusForLocation(location: SavedLocation): Int? {
        val schedule = getScheduleForLocation(location) ?: return null
        val now = nowKiev()
        val key = String.format("%02d:%02d", now.hour, if (now.minute < 30) 0 else 30)
        return getEffectiveStatus(key, schedule)
    }

    fun saveSettings(context: Context) {
        // Writes every key in one DataStore edit inside a launched coroutine, so the caller
        // returns before the write finishes.
        viewModelScope.launch {
            context.dataStore.edit { prefs ->
                prefs[stringPreferencesKey("saved_locations")] = kotlinx.serialization.json.Json.encodeToString(
                    kotlinx.serialization.builtins.ListSerializer(SavedLocation.serializer()), 
                    savedLocations.toList()
                )
                prefs[intPreferencesKey("widget_refresh_interval")] = widgetRefreshInterval
                prefs[stringPreferencesKey("region")] = selectedRegionCpu
                prefs[stringPreferencesKey("group")] = selectedGroup
                prefs[booleanPreferencesKey("is_english")] = isEnglish
                prefs[intPreferencesKey("theme_mode")] = themeMode
                prefs[booleanPreferencesKey("notify_on")] = notifyPowerOn
                prefs[booleanPreferencesKey("notify_off")] = notifyPowerOff
                prefs[stringPreferencesKey("notify_modes")] = selectedNotificationModes.joinToString(",")
                prefs[booleanPreferencesKey("ignore_possible_outage")] = ignorePossibleOutage
                prefs[booleanPreferencesKey("is_pro")] = isPro
            }
        }
    }

    fun loadSettings(context: Context) {
        viewModelScope.launch {
            try {
                // Reads a single snapshot of the preferences instead of observing later changes.
                val prefs = context.dataStore.data.first()
                widgetRefreshInterval = prefs[intPreferencesKey("widget_refresh_interval")] ?: 30
                
                val locationsJson = prefs[stringPreferencesKey("saved_locations")] ?: "[]"
                // The list is cleared before the JSON is decoded. If decoding throws, saved
                // locations stay empty and every field after it keeps its in-memory value.
                savedLocations.clear()
                savedLocations.addAll(kotlinx.serialization.json.Json.decodeFromString(
                    kotlinx.serialization.builtins.ListSerializer(SavedLocation.serializer()),
                    locationsJson
                ))
                selectedRegionCpu = prefs[stringPreferencesKey("region")] ?: "poltavska-oblast"
                selectedGroup = prefs[stringPreferencesKey("group")] ?: "1.2"
                isEnglish = prefs[booleanPreferencesKey("is_english")] ?: false
                themeMode = prefs[intPreferencesKey("theme_mode")] ?: 0
                notifyPowerOn = prefs[booleanPreferencesKey("notify_on")] ?: true
                notifyPowerOff = prefs[booleanPreferencesKey("notify_off")] ?: true
                ignorePossibleOutage = prefs[booleanPreferencesKey("ignore_possible_outage")] ?: false
                val modesStr = prefs[stringPreferencesKey("notify_modes")] ?: "5,15"
                selectedNotificationModes.clear()
                // Entries that are not numbers are dropped, so an empty stored string gives no
                // modes.
                selectedNotificationModes.addAll(modesStr.split(",").mapNotNull { it.toIntOrNull() })
                isPro = prefs[booleanPreferencesKey("is_pro")] ?: false
            } catch (e: Exception) { }
            load(context)
        }
    }

    /**
     * Keys have the form "HH:mm_mode_status", so each change is announced once per mode. They are
     * cleared only by clearOldNotificationKeys.
     */
    private val sentNotificationKeys = mutableSetOf<String>()

    fun updateWidget(context: Context, isPowerOn: Boolean, nextChange: LocalTime?) {
        viewModelScope.launch {
            context.dataStore.edit { prefs ->
                prefs[POWER_STATUS_KEY] = isPowerOn
                // An empty string is stored when no upcoming change is known.
                prefs[stringPreferencesKey("next_change_time")] = if (nextChange != null) {
                    String.format("%02d:%02d", nextChange.hour, nextChange.minute)
                } else ""
            }
            // Runs after the edit completes, so the widgets read the new values.
            SvitloWidget().updateAll(context)
        }
    }

    fun load(context: Context) {
        // The helper is created once and reused by later loads and by sendTestNotification.
        if (notificationHelper == null) {
            notificationHelper = NotificationHelper(context)
        }
        viewModelScope.launch {
            try {
                val response = RetrofitInstance.api.getSchedule()
                allRegions = response.regions
                val region = allRegions.find { it.cpu == selectedRegionCpu }
                if (region != null) {
                    // Groups sort as strings, so "10.1" comes before "2.1", and firstOrNull below
                    // picks by that order.
                    availableGroups = region.schedule?.keys?.sorted() ?: emptyList()
                    // An empty selection is left alone. Otherwise an unknown group falls back to
                    // the first available one, or "" if there is none, and the change is saved.
                    if (selectedGroup.isNotEmpty() && selectedGroup !in availableGroups) {
                        selectedGroup = availableGroups.firstOrNull() ?: ""
                        saveSettings(context)
                    }
                    dateToday = response.date_today
                    dateTomorrow = response.date_tomorrow
                    todaySchedule = region.schedule?.get(selectedGroup)?.get(dateToday)
                    tomorrowSchedule = region.schedule?.get(selectedGroup)?.get(dateTomorrow)
                    
                    // Update widget with current status
                    todaySchedule?.let { today ->
                        val now = LocalTime.now()
                        val nextChange = findNextChange(now, today, tomorrowSchedule)
                        // Missing data is treated as status 1, which shows power on in the widget.
                        val currentStatus = getStatusForTime(now) ?: 1
                        val isPowerOn = currentStatus != 2 && currentStatus != 3
                        updateWidget(context, isPowerOn, nextChange)
                    }
                    lastUpdatedTime = nowKiev()
                }
                
                // The notification check runs even when the selected region was not found, and
                // then uses the schedule kept from an earlier load.
                val now = LocalTime.now()
                val currentEffective = getStatusForTime(now)
                
                // Notifies only when the effective status differs between two loads. Because loads
                // run every 30 seconds, a slot boundary is noticed within that interval.
                if (lastStatus != null && lastStatus != currentEffective) {
                    val isOn = currentEffective == 1
                    val isOff = currentEffective == 2 || currentEffective == 3
                    if (isOn && notifyPowerOn) {
                        notificationHelper?.sendStatusNotification(true, isEnglish)
                    } else if (isOff && notifyPowerOff) {
                        notificationHelper?.sendStatusNotification(false, isEnglish)
                    }
                }
                lastStatus = currentEffective
                
            } catch (e: Exception) {
                // Any network or parsing failure clears today's schedule, and lastStatus keeps its
                // old value.
                todaySchedule = emptyMap()
            }
        }
    }

    /** Проверяет будущие изменения и отправляет предупреждения. */
    fun checkUpcomingAlarms(currentTime: LocalTime) {
        val today = todaySchedule ?: return
        val tomorrow = tomorrowSchedule
        
        val nextChange = findNextChange(currentTime, today, tomorrow) ?: return
        val currentStatus = getStatusForTime(currentTime) ?: return
        
        val timeKey = String.format("%02d:%02d", nextChange.hour, nextChange.minute)
        val isToday = isChangeToday(currentTime, nextChange)
        // Uses today's map for a same-day change and tomorrow's map otherwise, and stops if that
        // map is absent.
        val nextSchedule = (if (isToday) today else tomorrow) ?: return
        val nextRaw = nextSchedule[timeKey] ?: return
        val nextEffective = getEffectiveStatus(timeKey, nextSchedule)
        
        // Check if this change is ON or OFF respecting notification filters; a possible outage is OFF
        val isUpcomingOn = nextEffective == 1
        val isUpcomingOff = nextEffective == 2 || nextEffective == 3
        
        if (isUpcomingOn && !notifyPowerOn) return
        if (isUpcomingOff && !notifyPowerOff) return
        
        // Possible outages are skipped while they are ignored
        if (nextEffective == 3 && ignorePossibleOutage) return

        // Duration between LocalTimes is negative for a change tomorrow, so a day is added: at
        // 23:50 with a change at 00:10, -23h40m plus 24h gives 20 minutes.
        val minutesUntil = Duration.between(currentTime, nextChange).plusDays(if (isToday) 0 else 1).toMinutes()
        
        for (mode in selectedNotificationModes) {
            // With whole minutes this fires only when minutesUntil equals the mode. toMinutes
            // truncates, so 15 min 59 s still counts as 15.
            if (minutesUntil < mode + 1 && mode <= minutesUntil) {
                val key = "${timeKey}_${mode}_$nextEffective"
                if (key !in sentNotificationKeys) {
                    sentNotificationKeys.add(key)
                    val willBeOn = nextEffective == 1
                    notificationHelper?.sendAdvanceNotification(willBeOn, mode, isEnglish)
                }
            }
        }
    }

    fun clearOldNotificationKeys(currentTime: LocalTime) {
        // Clears the keys only if called during the 00:00 minute, so alarms can fire again on the
        // next day.
        if (currentTime.hour == 0 && currentTime.minute == 0) sentNotificationKeys.clear()
    }

    fun sendTestNotification(context: Context) {
        if (notificationHelper == null) notificationHelper = NotificationHelper(context)
        // Always sends a fixed "power on in 15 minutes" advance notice.
        notificationHelper?.sendAdvanceNotification(true, 15, isEnglish)
    }

    fun getNavLabel(destination: AppDestinations) = when (destination) {
        AppDestinations.STATUS -> t("Статус", "Status")
        AppDestinations.LOCATIONS -> t("Локації", "Locations")
        AppDestinations.SCHEDULE -> t("Графік", "Schedule")
        AppDestinations.SETTINGS -> t("Налаштування", "Settings")
    }

    /**
     * Status 2 counts down to power returning, status 3 to a possible outage, and any other status
     * to the next outage.
     */
    fun getNextChangeLabel(currentStatus: Int) = when (currentStatus) {
        2 -> t("Світло з'явиться через", "Power will be on in")
        3 -> t("Можливе відключення через", "Possible outage in")
        else -> t("Наступне відключення через", "Next outage in")
    }

    fun startAutoRefresh(context: Context) {
        // Cancelling the previous job keeps a single refresh loop running.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            while (true) {
                load(context)
                // load launches its own coroutine and returns at once, so the 30 seconds run from
                // each launch, not from each finished fetch.
                kotlinx.coroutines.delay(30_000)
            }
        }
    }

    fun stopAutoRefresh() {
        refreshJob?.cancel()
    }
}
