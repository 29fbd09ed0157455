package com.midador.svitlo

import androidx.datastore.preferences.core.intPreferencesKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ScheduleServer

// StatusViewModel's load and stored settings, against the schedule stand-in.
@RunWith(RobolectricTestRunner::class)
class ScheduleDataTest {
    @get:Rule
    val app = FreshApp()

    private fun loaded(region: String, group: String) = newViewModel().apply {
        selectedRegionCpu = region
        selectedGroup = group
        load(context)
        waitUntil("the schedule") { todaySchedule != null }
    }

    @Test
    fun chosenRegionAndGroupGiveTheirSchedules() {
        val vm = loaded("kyivska-oblast", "2.1")
        assertEquals(listOf("1.1", "2.1"), vm.availableGroups)
        assertEquals(48, vm.todaySchedule!!.size)
        assertEquals(2, vm.todaySchedule!!["00:00"])
        assertEquals(1, vm.todaySchedule!!["02:00"])
        assertEquals(1, vm.tomorrowSchedule!!["03:00"])
        assertEquals(2, vm.tomorrowSchedule!!["12:00"])
    }

    @Test
    fun aGroupTheRegionLacksFallsBackToItsFirst() {
        val vm = loaded("kyivska-oblast", "1.2")
        assertEquals("1.1", vm.selectedGroup)
        assertEquals(2, vm.todaySchedule!!["06:00"])
    }

    @Test
    fun anUnreachableServerLeavesAnEmptySchedule() {
        val port = java.net.URI(standIn.url).port
        standIn.stop()
        try {
            assertEquals(emptyMap<String, Int>(), loaded("poltavska-oblast", "1.2").todaySchedule)
        } finally {
            // The sample data again, where the app looks for it, for the rest of this class.
            ScheduleServer(port)
        }
    }

    @Test
    fun savedSettingsAndLocationsAreReadBack() {
        newViewModel().apply {
            selectedRegionCpu = "lvivska-oblast"
            selectedGroup = "1.1"
            isEnglish = true
            themeMode = 5
            ignorePossibleOutage = true
            widgetRefreshInterval = 60
            selectedNotificationModes.remove(5)
            savedLocations.add(SavedLocation("kyivska-oblast", "2.1"))
            saveSettings(context)
        }
        waitUntil("the settings to be stored") { stored(intPreferencesKey("theme_mode")) == 5 }
        val read = newViewModel().apply { loadSettings(context) }
        waitUntil("the stored settings") { read.themeMode == 5 }
        assertEquals(listOf(SavedLocation("kyivska-oblast", "2.1")), read.savedLocations.toList())
        assertEquals(listOf("lvivska-oblast", "1.1"), listOf(read.selectedRegionCpu, read.selectedGroup))
        assertTrue(read.isEnglish && read.ignorePossibleOutage)
        assertEquals(60, read.widgetRefreshInterval)
        assertEquals(listOf(15), read.selectedNotificationModes.toList())
    }
}
