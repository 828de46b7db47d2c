/*
 * Shows a local notification when a broadcast arrives, reading its title, body and id from the
 * intent through NotificationScheduler and posting it with the application context.
 */
package com.selteto.common.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import notification.NotificationScheduler

/**
 * 收到广播后展示本地通知。
 */
class LocalNotificationAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val ctx = context.applicationContext
        // A null intent is handed as is to the NotificationScheduler readers.
        NotificationScheduler.showNotification(
            ctx,
            NotificationScheduler.titleFromIntent(intent),
            NotificationScheduler.bodyFromIntent(intent),
            NotificationScheduler.idFromIntent(intent)
        )
    }
}
