/*
 * Shows a local notification when WorkManager runs this work: it reads the id from the input data,
 * logs that the work fired, then has NotificationScheduler post the notification with the data's
 * title and body.
 */
package com.selteto.common.util

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import log.Logger
import notification.NotificationScheduler

/**
 * 收到 WorkManager 触发后展示本地通知。
 */
class LocalNotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val id = NotificationScheduler.idFromData(inputData)
        Logger.info("LocalNotificationWorker", "doWork: WorkManager 已触发，notificationId=$id")
        NotificationScheduler.showNotification(
            applicationContext,
            NotificationScheduler.titleFromData(inputData),
            NotificationScheduler.bodyFromData(inputData),
            id
        )
        // Returns success whenever showNotification returns, so WorkManager doesn't retry this
        // work.
        return Result.success()
    }
}
