/*
 * Tests run the widget, its refresh action, the periodic refresh work, PowerUpdateWorker and the
 * view model's alerts under Robolectric. Each test first sets stored settings or the served
 * schedule data, then checks stored keys, the widget's rendered texts, WorkManager's unique work
 * or posted notifications. bindWidget must run before any widget text or Glance id is read: it
 * registers a provider with the shadow AppWidgetManager, binds widgetId to it and waits until
 * Glance lists the widget. Times are half-hour slots 0 to 47, which slotStart turns back into the
 * HH:mm keys used by the schedule and next_change_time.
 */
package com.midador.svitlo

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The home-screen widget, its refresh, the background check and the alerts, against the schedule stand-in.
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val app = FreshApp()

    /**
     * The one id bound in bindWidget and read back in widgetTexts; any id works as long as both
     * use it.
     */
    private val widgetId = 7

    private fun bindWidget() {
        val provider = ComponentName(context, SvitloWidgetReceiver::class.java)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Registers the receiver as an installed provider, so the shadow can bind an id to it and
        // inflate its initial layout.
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply {
            this.provider = provider
            initialLayout = R.layout.glance_default_layout
            minWidth = 300
            minHeight = 100
        })
        // The shadow refuses to bind ids until binding is allowed.
        widgets.setAllowedToBindAppWidgets(true)
        AppWidgetManager.getInstance(context).bindAppWidgetIdIfAllowed(widgetId, provider)
        // The update broadcast for this id reaches the receiver, which is how Glance learns of the
        // widget; the wait below covers Glance registering it off this thread.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        waitUntil("Glance to know the widget") {
            offMain { GlanceAppWidgetManager(context).getGlanceIds(SvitloWidget::class.java) }.isNotEmpty()
        }
    }

    private fun widgetTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view is TextView) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)?.let(::walk)
        return texts
    }

    /**
     * Slot to start time, wrapping past 47: slot 29 gives 14:30, and slot 0 plus 47 gives 47,
     * which is 23:30, the slot before 00:00.
     */
    private fun slotStart(slot: Int) = "%02d:%02d".format(slot % 48 / 2, slot % 2 * 30)

    private fun showsAfterUpdate(vararg expected: String): List<String> {
        // Renders every widget instance; the texts appear only after Glance applies the update,
        // hence the poll.
        offMain { SvitloWidget().updateAll(context) }
        // Order is ignored and other texts may be present; the full list is returned for further
        // checks.
        waitUntil("the widget to show ${expected.toList()}") { widgetTexts().containsAll(expected.toList()) }
        return widgetTexts()
    }

    @Test
    fun widgetShowsTheStoredStatusAndTimeLeft() {
        bindWidget()
        editSettings { it[POWER_STATUS_KEY] = false; it[stringPreferencesKey("next_change_time")] = "23:59" }
        val texts = showsAfterUpdate("⚡ НЕМАЄ СВІТЛА", "Включення о:")
        // The time left is hours and minutes, minutes alone when under an hour, or the now text.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("(\\d+h )?\\d+m|Зараз\\.\\.\\.")) })
        editSettings { it[POWER_STATUS_KEY] = true; it[booleanPreferencesKey("is_english")] = true }
        showsAfterUpdate("⚡ POWER ON", "Next outage:")
    }

    @Test
    fun refreshStoresTheStatusHonouringIgnoredPossibleOutagesAndReArms() {
        bindWidget()
        val slot = slotNow()
        // Now is an outage with power in the next slot: a possible outage.
        standIn.data = scheduleData(today = slots('2', (slot + 1) % 48 to '1'))
        val glanceId = offMain { GlanceAppWidgetManager(context).getGlanceIds(SvitloWidget::class.java) }.first()
        offMain { RefreshCallback().onAction(context, glanceId, actionParametersOf()) }
        // Without ignore_possible_outage, a possible outage counts as no power.
        assertEquals(false, stored(POWER_STATUS_KEY))
        // The refresh it arms runs once at once, off this thread; it must not land after the next status.
        waitUntil("the armed refresh's first run") { stored(longPreferencesKey("target_millis")) != null }
        editSettings { it[booleanPreferencesKey("ignore_possible_outage")] = true }
        offMain { RefreshCallback().onAction(context, glanceId, actionParametersOf()) }
        // The 23:30 slot has no next slot in today's schedule, so it stays an outage.
        assertEquals(slot != 47, stored(POWER_STATUS_KEY))
        // Re-arming replaces the unique work, so two refreshes leave a single entry.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("WidgetRefresh").get().size)
    }

    @Test
    fun startedRefreshFetchesOnTheChosenInterval() {
        val slot = slotNow { LocalTime.now() }
        // Power comes back only in the slot before this one, so tomorrow.
        standIn.data = scheduleData(today = slots('2', (slot + 47) % 48 to '1'))
        editSettings { it[intPreferencesKey("widget_refresh_interval")] = 60 }
        offMain { WidgetUpdateService.start(context) }
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("WidgetRefresh").get().single()
        assertEquals(60 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
        // The first period runs at once.
        waitUntil("the refreshed status") { stored(POWER_STATUS_KEY) == false }
        // At 10:10, which is slot 20, the next change is slot 19's start, 09:30 tomorrow.
        assertEquals(slotStart(slot + 47), stored(stringPreferencesKey("next_change_time")))
        assertTrue(stored(longPreferencesKey("target_millis"))!! > System.currentTimeMillis())
    }

    @Test
    fun powerUpdateWorkerStoresTheStatusAndWarnsALeadTimeAhead() {
        val slot = slotNow { LocalTime.now() }
        standIn.data = scheduleData(today = slots('1', (slot + 1) % 48 to '2'))
        // The only lead time is 30 minutes, and the next slot starts at most 30 minutes away, so
        // the warning is due.
        editSettings { it[stringPreferencesKey("notify_modes")] = "30" }
        val result = offMain { TestListenableWorkerBuilder<PowerUpdateWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(true, stored(POWER_STATUS_KEY))
        assertEquals(slotStart(slot + 1), stored(stringPreferencesKey("next_change_time")))
        assertEquals(listOf("🔴 Незабаром відключення | Світло зникне через 30 хв."), notifications())
        // The only change is earlier in the day, so it comes tomorrow.
        standIn.data = scheduleData(today = slots('1', (slot + 47) % 48 to '2'))
        offMain { TestListenableWorkerBuilder<PowerUpdateWorker>(context).build().doWork() }
        assertTrue(stored(longPreferencesKey("target_millis"))!! > System.currentTimeMillis())
    }

    @Test
    fun viewModelNotifiesWhenTheStatusChangesBetweenLoads() {
        standIn.data = scheduleData(today = "1".repeat(48))
        // The first load stores all power, so the second load's all-outage schedule is a change.
        val vm = newViewModel().apply { load(context) }
        waitUntil("the first schedule") { vm.todaySchedule != null }
        standIn.data = scheduleData(today = "2".repeat(48))
        vm.load(context)
        waitUntil("the status notification") { notifications().isNotEmpty() }
        assertEquals(listOf("🔴 Немає світла | Електроенергія відключена."), notifications())
    }

    @Test
    fun advanceAlertsComeOncePerSlotAndLeadTime() {
        val vm = newViewModel().apply {
            // The helper and both schedules are set directly, so no load runs and only the given
            // times matter.
            notificationHelper = NotificationHelper(context)
            // 14:30 and 15:00 are outages, 20:00 alone a possible one, every other slot has power;
            // tomorrow starts with an outage.
            todaySchedule = (0 until 48).associate { slotStart(it) to if (it == 29 || it == 30 || it == 40) 2 else 1 }
            tomorrowSchedule = mapOf("00:00" to 2)
        }
        val manager = context.getSystemService(android.app.NotificationManager::class.java)!!
        // At 14:15 the 14:30 outage is 15 minutes away.
        vm.checkUpcomingAlarms(LocalTime.of(14, 15))
        assertEquals(listOf("🔴 Незабаром відключення | Світло зникне через 15 хв."), notifications())
        // Clears posted alerts, so the next list holds only what the next check posts.
        manager.cancelAll()
        // Forty seconds later is the same slot and lead time, so nothing is posted again.
        vm.checkUpcomingAlarms(LocalTime.of(14, 15, 40))
        assertEquals(emptyList<String>(), notifications())
        // At 14:25 the same outage is 5 minutes off, a new lead time, so it alerts again.
        vm.checkUpcomingAlarms(LocalTime.of(14, 25))
        assertEquals(listOf("🔴 Незабаром відключення | Світло зникне через 5 хв."), notifications())
        // 19:45 warns of the 20:00 possible outage, and 23:45 warns of tomorrow's 00:00 outage
        // across midnight.
        for (time in listOf(LocalTime.of(19, 45), LocalTime.of(23, 45))) {
            manager.cancelAll()
            vm.checkUpcomingAlarms(time)
            assertEquals(time.toString(), listOf("🔴 Незабаром відключення | Світло зникне через 15 хв."), notifications())
        }
    }
}
