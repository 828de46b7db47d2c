/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in this project only (telnomex.TelnoMexClient and
 * TelnoMexEventReceiver).
 */
package com.mob.pushsdk;

import java.util.HashMap;

/** A local notification to show at an absolute time (epoch milliseconds). */
public class MobPushLocalNotification {
    private int notificationId;
    private String title;
    private String content;
    private long timestamp;
    private HashMap<String, String> extrasMap;
    private int androidBadge;
    private String notifySound;

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public HashMap<String, String> getExtrasMap() {
        return extrasMap;
    }

    public void setExtrasMap(HashMap<String, String> extrasMap) {
        this.extrasMap = extrasMap;
    }

    public int getAndroidBadge() {
        return androidBadge;
    }

    public void setAndroidBadge(int androidBadge) {
        this.androidBadge = androidBadge;
    }

    public String getNotifySound() {
        return notifySound;
    }

    public void setNotifySound(String notifySound) {
        this.notifySound = notifySound;
    }
}
