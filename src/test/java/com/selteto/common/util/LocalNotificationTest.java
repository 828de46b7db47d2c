/*
 * Checks that a scheduled local notification ends up on screen by both delivery paths: a
 * WorkManager job running LocalNotificationWorker, and LocalNotificationAlarmReceiver called the
 * way an alarm would call it. setUp resets the SDK, initialises it on the Robolectric application
 * and keeps the shadow notification manager. Both tests read the posted notification from that
 * manager by the id sent under NotificationScheduler.KEY_ID. The id, title and body travel as
 * worker input data in one test and as intent extras in the other, and must come out as the
 * notification's title and text extras.
 */
package com.selteto.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.account.SdkManager;
import com.renralix.gamesdk.SdkReset;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import notification.NotificationScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** A scheduled local notification fires through WorkManager or an alarm and is shown. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private Application app;
    /**
     * getNotification looks up posted notifications by id, so a missing notification gives null
     * and the next assertion then fails with a NullPointerException.
     */
    private ShadowNotificationManager shown;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkReset.freshSdk();
        SdkManager.getInstance().initApplication(app);
        shown = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void workManagerJobShowsTheNotification() throws Exception {
        // WorkManager keeps its database off the main thread: its tasks run on this one. With the
        // SDK manifest's meta-data, Robolectric's application info has no process name, so the
        // default process is named here (else WorkManager takes this for a secondary process).
        ExecutorService background = Executors.newSingleThreadExecutor();
        // This must run before WorkManager.getInstance below. One single-thread executor serves as
        // both executors, so the job and WorkManager's bookkeeping run one at a time.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName())
                .setExecutor(background).setTaskExecutor(background).build());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(new Data.Builder().putInt(NotificationScheduler.KEY_ID, 31)
                        .putString(NotificationScheduler.KEY_TITLE, "Daily reward")
                        .putString(NotificationScheduler.KEY_BODY, "Claim it now").build())
                .build();
        WorkManager workManager = WorkManager.getInstance(app);
        // Blocking on getResult ensures the request is stored before its state is polled.
        workManager.enqueue(request).getResult().get();
        // The worker is started from the main thread.
        for (int i = 0; i < 100 && !workManager.getWorkInfoById(request.getId()).get().getState().isFinished(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.getId()).get().getState());
        // Id 31 from the input data is the notification id.
        Notification notification = shown.getNotification(31);
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Claim it now", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void alarmShowsTheNotification() {
        Intent fired = new Intent(app, LocalNotificationAlarmReceiver.class)
                .putExtra(NotificationScheduler.KEY_ID, 32)
                .putExtra(NotificationScheduler.KEY_TITLE, "Energy full")
                .putExtra(NotificationScheduler.KEY_BODY, "Play again");
        // onReceive is called directly and synchronously, so no looper idling is needed before the
        // assertions.
        new LocalNotificationAlarmReceiver().onReceive(app, fired);

        Notification notification = shown.getNotification(32);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play again", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
