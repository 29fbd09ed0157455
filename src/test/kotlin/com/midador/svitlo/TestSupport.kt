package com.midador.svitlo

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.ScheduleServer

// The schedule stand-in on this machine, shared by the tests of one JVM; the app is pointed at it.
val standIn by lazy { ScheduleServer().also { System.setProperty("svitlo.api.url", it.url) } }

val context get() = RuntimeEnvironment.getApplication()

// A stand-in data file with the default region and group, whose today and tomorrow are the given 48 digits each.
fun scheduleData(today: String, tomorrow: String = "1".repeat(48)) =
    """{"regions": [{"cpu": "poltavska-oblast", "name_ua": "Полтавська область", "name_en": "Poltava Oblast",
        "groups": {"1.2": ["$today", "$tomorrow"]}}]}"""

// Runs a suspending call off the main thread while the main looper turns, as the app's own calls run: settings
// edits and Glance sessions that the app began on the main thread go on meanwhile.
fun <T> offMain(call: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { call() }
    waitUntil("a call off the main thread") { result.isCompleted }
    return runBlocking { result.await() }
}

fun editSettings(change: (MutablePreferences) -> Unit) = offMain { context.dataStore.edit(change) }

private val launched = mutableListOf<ActivityController<MainActivity>>()
private val viewModels = ViewModelStore()

// A StatusViewModel held as an activity would hold it, so that its work ends with the test.
fun newViewModel(): StatusViewModel =
    ViewModelProvider(viewModels, ViewModelProvider.NewInstanceFactory())["vm" + System.nanoTime(), StatusViewModel::class.java]

fun launchApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also {
    launched += it
    waitUntil("the first schedule") { it.get().vm.lastUpdatedTime != null && it.get().vm.availableGroups.isNotEmpty() }
}

// Each test starts from the stand-in's sample data, no stored settings, a test WorkManager, and animations off (as
// the system setting turns them off), since the themes' endless backgrounds would keep the looper busy. Each ends
// with its activities and view models closed and what they left on the main looper and in the settings run to its end: Robolectric
// drops what is still queued, and a dropped settings edit or Compose dispatch would stall later tests.
class FreshApp : ExternalResource() {
    override fun before() {
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        standIn.data = java.io.File("stubs/server/schedule-sample.json").readText()
        editSettings { it.clear() }
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    override fun after() {
        launched.onEach { it.pause().stop().destroy() }.clear()
        viewModels.clear()
        editSettings {}
    }
}

fun idleMain(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun waitUntil(what: String, condition: () -> Boolean) {
    repeat(300) {
        idleMain(50)
        if (condition()) return
        Thread.sleep(20)
    }
    error("timed out waiting for $what")
}

val Activity.vm get() = ViewModelProvider(this as androidx.activity.ComponentActivity)[StatusViewModel::class.java]

fun Activity.nodes(): List<SemanticsNode> {
    val found = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        found += node
        node.children.forEach(::walk)
    }
    fun walk(view: View) {
        if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(window.decorView)
    return found
}

fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

fun Activity.texts() = nodes().mapNotNull { it.text() }

// Taps the control that holds the given text, as a finger would.
fun Activity.tap(text: String) {
    var node: SemanticsNode? = nodes().first { it.text() == text }
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    idleMain()
}

fun Activity.type(text: String) {
    nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idleMain()
}

// The current half-hour slot (0..47) of the given clock, taken at least a minute before it ends so that a test
// sees one slot throughout.
fun slotNow(clock: () -> java.time.LocalTime = ::nowKiev): Int {
    while (clock().minute % 30 == 29) Thread.sleep(1000)
    return clock().let { it.hour * 2 + it.minute / 30 }
}

// 48 slot digits of one status, with the given slots set to others.
fun slots(fill: Char, vararg set: Pair<Int, Char>) = CharArray(48) { fill }.also { for ((i, c) in set) it[i] = c }.concatToString()

fun <T> stored(key: androidx.datastore.preferences.core.Preferences.Key<T>) = runBlocking { context.dataStore.data.first()[key] }

fun notifications() = shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications
    .map { it.extras.getString(android.app.Notification.EXTRA_TITLE) + " | " + it.extras.getString(android.app.Notification.EXTRA_TEXT) }
