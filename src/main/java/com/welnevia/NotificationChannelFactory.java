/*
 * Builds the SDK's notification channel objects on API 26 and up. Callers configure the returned
 * channel and register it themselves.
 */
package com.welnevia;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Creates the notification channels of the SDK. Callers register the channel with the
 * NotificationManager themselves, after setting what they need on it.
 */
public final class NotificationChannelFactory {

    private NotificationChannelFactory() {
    }

    /**
     * A new, not yet registered channel. Channels exist only from API 26.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
