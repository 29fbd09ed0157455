/*
 * Posts power alerts in English or Ukrainian on one high-importance channel. Constructing the
 * helper registers the channel, so notifications always go to a channel that exists. Registering
 * an existing channel again has no effect. Status alerts share one fixed ID, so each replaces the
 * last. Advance alerts get an ID per lead time and direction, so several can be visible at once.
 */
package com.midador.svitlo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

class NotificationHelper(val context: Context) {
    private val channelId = "power_status_alerts"

    init {
        val name = "Power Alerts"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, name, importance)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    fun sendStatusNotification(isPowerOn: Boolean, isEnglish: Boolean) {
        val title = if (isPowerOn) {
            if (isEnglish) "⚡ Power is ON" else "⚡ Світло є"
        } else {
            if (isEnglish) "🔴 Power is OFF" else "🔴 Немає світла"
        }
        val message = if (isPowerOn) {
            if (isEnglish) "Electricity has returned." else "Електроенергія повернулась."
        } else {
            if (isEnglish) "Power has been cut." else "Електроенергія відключена."
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_low_battery)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Fixed ID 1000 means a new status alert replaces the previous one instead of stacking.
        notificationManager.notify(1000, builder.build())
    }

    fun sendAdvanceNotification(isPowerOn: Boolean, minutesBefore: Int, isEnglish: Boolean) {
        val title = if (isPowerOn) {
            if (isEnglish) "⚡ Power returning soon" else "⚡ Незабаром з'явиться світло"
        } else {
            if (isEnglish) "🔴 Outage coming soon" else "🔴 Незабаром відключення"
        }
        val message = if (isPowerOn) {
            if (isEnglish) "Power will be ON in $minutesBefore min." else "Світло з'явиться через $minutesBefore хв."
        } else {
            if (isEnglish) "Power will be OFF in $minutesBefore min." else "Світло зникне через $minutesBefore хв."
        }
        // Example: 15 minutes before power returns gives 2015, and 15 minutes before an outage
        // gives 2115; the two directions stay distinct only while minutesBefore is below 100.
        val notifId = 2000 + minutesBefore + (if (isPowerOn) 0 else 100)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with the same lead time and direction replaces the earlier advance alert.
        notificationManager.notify(notifId, builder.build())
    }
}
