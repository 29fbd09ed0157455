package com.midador.svitlo

import androidx.datastore.preferences.core.intPreferencesKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// MainActivity and its four tabs against the schedule stand-in.
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val app = FreshApp()

    @Test
    fun statusTabShowsTheStatusOfTheGivenSchedule() {
        standIn.data = scheduleData(today = "2".repeat(48))
        val activity = launchApp().get()
        assertTrue(activity.texts().containsAll(listOf("Полтавська область", "Група 1.2", "Немає світла", "Світло з'явиться через")))
    }

    @Test
    fun countdownToAChangeTomorrowCountsTheDayBetween() {
        val slot = slotNow()
        // Nothing changes for the rest of today; tomorrow's only outage comes at the next slot's time of day.
        standIn.data = scheduleData(today = "1".repeat(48), tomorrow = slots('1', minOf(slot + 1, 47) to '2'))
        val left = launchApp().get().texts().first { it.matches(Regex("\\d+:\\d\\d:\\d\\d")) }
        assertTrue(left, left.substringBefore(":").toInt() >= 23)
    }

    @Test
    fun tabsAreLabelledInUkrainianThenEnglish() {
        val activity = launchApp().get()
        assertTrue(activity.texts().containsAll(listOf("Статус", "Локації", "Графік", "Налаштування")))
        activity.tap("Налаштування")
        activity.tap("English")
        assertTrue(activity.texts().containsAll(listOf("Status", "Locations", "Schedule", "Settings")))
    }

    @Test
    fun searchNarrowsRegionsAndPickingOneLoadsItsGroups() {
        val activity = launchApp().get()
        activity.tap("Налаштування")
        activity.type("київ")
        assertTrue("Київська область" in activity.texts())
        assertFalse("Полтавська область" in activity.texts())
        activity.tap("Київська область")
        waitUntil("Kyiv's groups") { activity.vm.availableGroups == listOf("1.1", "2.1") }
        assertEquals("kyivska-oblast", activity.vm.selectedRegionCpu)
        // 1.2 is not a Kyiv group, so the first one is taken.
        assertEquals("1.1", activity.vm.selectedGroup)
    }

    @Test
    fun locationsAreAddedAndRemoved() {
        val activity = launchApp().get()
        activity.tap("Локації")
        activity.tap("Львівська область")
        activity.tap("1.1")
        assertTrue("Львівська область, група 1.1" in activity.texts())
        assertTrue("Світло є" in activity.texts())
        activity.tap("Видалити")
        assertFalse("Львівська область, група 1.1" in activity.texts())
    }

    @Test
    fun tappingAPossibleOutageSlotIgnoresIt() {
        standIn.data = scheduleData(today = slots('1', 0 to '2'))
        val activity = launchApp().get()
        activity.tap("Графік")
        assertEquals(1, activity.texts().count { it == "Можливе відключення" })
        activity.tap("00:00")
        assertEquals(0, activity.texts().count { it == "Можливе відключення" })
        activity.tap("00:00")
        assertEquals(1, activity.texts().count { it == "Можливе відключення" })
    }

    @Test
    fun pickedThemeSurvivesARestart() {
        val first = launchApp().get()
        first.tap("Налаштування")
        first.tap("🌲 Ліс")
        assertEquals(2, first.vm.themeMode)
        waitUntil("the theme to be stored") { stored(intPreferencesKey("theme_mode")) == 2 }
        val second = launchApp().get()
        waitUntil("the stored theme") { second.vm.themeMode == 2 }
    }
}
