/*
 * Renders a home-screen widget that shows whether the power is on and counts down to the next
 * change, with taps to refresh or open the app. provideGlance reads the stored preferences once as
 * a starting value. It then follows them, so the power flag, language flag and next change time
 * reach MyWidgetContent on each update. MyWidgetContent builds the countdown from nowKiev and the
 * stored hour:minute string, and picks the colour and labels from the power flag. It lays out the
 * status on the left, and the refresh button, label and countdown on the right.
 */
package com.midador.svitlo

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import androidx.glance.ImageProvider
import java.time.Duration
import java.time.LocalTime
import kotlinx.coroutines.flow.first

class SvitloWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // first() suspends until the store emits, so the first frame has real values instead of an
        // empty state.
        val snapshot = context.dataStore.data.first()
        provideContent {
            // provideGlance runs once per session, so the content follows later changes of the
            // stored preferences.
            val prefs by context.dataStore.data.collectAsState(snapshot)
            // If a key is missing, the power shows as on, the language as not English, and the
            // time as empty, which the countdown shows as a waiting message.
            val isPowerOn = prefs[POWER_STATUS_KEY] ?: true
            val isEnglish = prefs[booleanPreferencesKey("is_english")] ?: false
            val nextChangeTime = prefs[stringPreferencesKey("next_change_time")] ?: ""
            GlanceTheme {
                MyWidgetContent(isPowerOn, nextChangeTime, isEnglish)
            }
        }
    }

    @Composable
    private fun MyWidgetContent(
        isPowerOn: Boolean,
        nextChangeTime: String,
        isEnglish: Boolean
    ) {
        val currentTime = nowKiev()
        val timeText = if (nextChangeTime.isEmpty()) {
            if (isEnglish) "Wait..." else "Оновлення..."
        } else {
            val parts = nextChangeTime.split(":")
            // parts[0] and parts[1] must parse as integers within LocalTime's hour and minute
            // ranges, or toInt or LocalTime.of throws while composing.
            val targetTime = LocalTime.of(parts[0].toInt(), parts[1].toInt())
            // Only times of day are compared, so 00:30 seen at 23:00 gives -81000 seconds and
            // takes the non-positive branch below.
            val diff = Duration.between(currentTime, targetTime).seconds

            // Zero counts as reached, so an exact match shows the "soon" text instead of "0m".
            if (diff <= 0) {
                if (isEnglish) "Soon..." else "Зараз..."
            } else {
                // For example, 4830 seconds gives h = 1 and m = 1230 / 60 = 20, so "1h 20m".
                // Leftover seconds are dropped, so 59 seconds shows "0m".
                val h = diff / 3600
                val m = (diff % 3600) / 60
                if (h > 0) "${h}h ${m}m" else "${m}m"
            }
        }

        // Green when the power is on and red when it is off, matching the status and label chosen
        // below.
        val bgColor = if (isPowerOn) Color(0xFF2E7D32) else Color(0xFFB71C1C)

        val statusText = when {
            isPowerOn -> if (isEnglish) "POWER ON" else "СВІТЛО Є"
            else -> if (isEnglish) "POWER OFF" else "НЕМАЄ СВІТЛА"
        }

        // The label names the opposite event: an outage while the power is on, and its return
        // while it is off.
        val labelText = when {
            isPowerOn -> if (isEnglish) "Next outage:" else "Відключення о:"
            else -> if (isEnglish) "Power back:" else "Включення о:"
        }

        // Tapping anywhere opens MainActivity, except on the refresh image, which has its own
        // click action that runs RefreshCallback.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(bgColor)
                .padding(horizontal = 16.dp)
                .clickable(actionStartActivity(MainActivity::class.java)),
            contentAlignment = Alignment.CenterStart
        ) {
            // The status text takes the free width through defaultWeight, which pushes the column
            // to the right edge.
            Row(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 1. Ліва частина: Статус Світла
                Text(
                    text = "⚡ $statusText",
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                )

                // 2. Права частина: Кнопка рефрешу + Таймер
                Column(
                    horizontalAlignment = Alignment.End
                ) {
                    // Кнопка рефрешу
                    Image(
                        provider = ImageProvider(R.drawable.ic_refresh),
                        contentDescription = "Refresh",
                        modifier = GlanceModifier
                            .size(28.dp)
                            .padding(4.dp)
                            .clickable(actionRunCallback<RefreshCallback>())
                    )

                    // Текст "Відключення о:" або "Включення о:"
                    Text(
                        text = labelText,
                        style = TextStyle(
                            color = ColorProvider(Color.White.copy(alpha = 0.8f)),
                            fontSize = 11.sp
                        )
                    )

                    // Час до події (34m, 1h 20m тощо)
                    Text(
                        text = timeText,
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}
