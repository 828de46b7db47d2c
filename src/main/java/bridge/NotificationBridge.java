/*
 * Turns push requests, given as JSON strings, into push setup, local notification scheduling and
 * app icon badge updates, and reports each outcome back as a JSON string through a ResultCallback.
 * handleAction reads the action name and sends the request to initialize, handleAddLocal or
 * setIconBadge; any exception along the way becomes a failure reply. A delayed notification needs
 * exact alarm permission first. Without it, the request is parked in a single PendingDelivery
 * slot, the settings page is opened, and a lifecycle listener delivers the request on the next
 * resume that follows a pause. The pending slot and its listener are shared state guarded by lock,
 * while initialize is synchronized on the instance.
 */
package bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.cps.JsonHelper;
import app.cps.PrefsStore;
import log.Logger;
import permissions.PermissionCallback;
import permissions.PermissionHelper;
import push.LocalNotifier;
import push.PushResult;
import push.ResultListener;

import org.json.JSONObject;

/**
 * Handles the push actions "init", "addLocalNotification" and "setIconBadge".
 */
final class NotificationBridge {

    /**
     * Every caller in this class passes "push" as the first argument, and a JSON string with
     * action, code and msg as the second.
     */
    interface ResultCallback {
        void onFailure(String action, String msg);
        void onSuccess(String module, String message);
    }

    /**
     * A validated request ready to hand to LocalNotifier; requestId is the numeric id derived from
     * notificationId, and a null badge means no badge was given.
     */
    private static final class PendingNotification {
        final String notificationId;
        final long requestId;
        final String title;
        final String body;
        final long delayMillis;
        final String payloadJson;
        final Integer badge;
        final String sound;

        PendingNotification(String notificationId, long requestId, String title, String body,
                            long delayMillis, String payloadJson, Integer badge, String sound) {
            this.notificationId = notificationId;
            this.requestId = requestId;
            this.title = title;
            this.body = body;
            this.delayMillis = delayMillis;
            this.payloadJson = payloadJson;
            this.badge = badge;
            this.sound = sound;
        }
    }

    /**
     * The one deferred notification waiting on exact alarm permission; resumedAfterPause is set by
     * onActivityPaused so that delivery happens only on a later resume.
     */
    private static final class PendingDelivery {
        final Application application;
        final PendingNotification notification;
        boolean resumedAfterPause;

        PendingDelivery(Application application, PendingNotification notification) {
            this.application = application;
            this.notification = notification;
        }
    }

    private final ResultCallback callback;
    /**
     * Guards pendingDelivery and lifecycleCallbacks, which are read and written from both the
     * request path and the activity lifecycle callbacks.
     */
    private final Object lock = new Object();
    private volatile boolean initialized;
    private PendingDelivery pendingDelivery;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    NotificationBridge(ResultCallback callback) {
        // Rejecting null here means no send method has to check callback before calling it.
        if (callback == null) {
            throw new IllegalArgumentException("callback == null");
        }
        this.callback = callback;
    }

    void handleAction(Activity activity, String jsonString) {
        String action = "";
        try {
            // A null input is treated as an empty object, which has no action and so falls to the
            // unsupported action reply. Invalid JSON throws here, before action is read, so that
            // error reply carries an empty action.
            JSONObject request = new JSONObject(jsonString == null ? "{}" : jsonString);
            action = readAction(request);
            if ("init".equals(action)) {
                initialize(activity);
            } else if ("addLocalNotification".equals(action)) {
                handleAddLocal(activity, request);
            } else if ("setIconBadge".equals(action)) {
                setIconBadge(request);
            } else {
                sendErrorResponse(action, "unsupported action: " + action);
            }
        } catch (Exception e) {
            sendErrorResponse(action, e.getMessage());
        }
    }

    private void setIconBadge(JSONObject request) {
        int badge;
        try {
            JSONObject data = request.optJSONObject("data");
            // A missing badge and an explicit JSON null are both rejected; getInt also throws for
            // non-numeric values, and that exception is caught below as well.
            if (data == null || !data.has("badge") || data.isNull("badge")) {
                throw new IllegalArgumentException("data.badge is required");
            }
            badge = data.getInt("badge");
            if (badge < 0) {
                throw new IllegalArgumentException("data.badge must be greater than or equal to 0");
            }
        } catch (Exception e) {
            sendBadgeResult(null, false, e.getMessage());
            return;
        }
        // A false result is reported as a failure whose message asks the caller to set up push
        // first.
        boolean ok = LocalNotifier.setBadge(badge);
        if (!ok) {
            sendBadgeResult(badge, false, "设置角标数量失败，请先初始化推送");
        } else {
            sendBadgeResult(badge, true, "success");
        }
    }

    private synchronized void initialize(Activity activity) {
        if (activity == null) {
            sendErrorResponse("init", "activity 为 null");
            return;
        }
        // Setup is refused until the agreement flag in PrefsStore is true, so nothing reaches
        // LocalNotifier before consent.
        if (!PrefsStore.getBoolean2("AcceptAgreement", false)) {
            Logger.error("push", "推送初始化被拦截：隐私协议未同意");
            sendErrorResponse("init", "推送初始化被拦截：隐私协议未同意");
            return;
        }
        boolean alreadyInitialized = initialized;
        // initialized is set only after LocalNotifier.init returns normally, so a failed init is
        // retried on the next "init" request. A repeated init still succeeds, with "reused" set to
        // true.
        if (!alreadyInitialized) {
            try {
                LocalNotifier.init(activity);
                initialized = true;
                requestNotificationPermission(activity);
            } catch (Exception e) {
                sendErrorResponse("init", e.getMessage());
                return;
            }
        }
        sendInitSuccess(alreadyInitialized);
    }

    private void handleAddLocal(Activity activity, JSONObject request) {
        String notificationId = "";
        try {
            // notificationId stays "" until requireString succeeds, so a missing payload or
            // missing id gives a failure reply with an empty id. Later validation errors carry the
            // real id.
            if (activity == null) {
                throw new IllegalArgumentException("activity 为 null");
            }
            JSONObject payload = extractPayload(request);
            notificationId = requireString(payload, "notificationID");
            PendingNotification notification = buildRequest(payload, notificationId);

            // Only delayed notifications need exact alarm permission; one with delay 0 is
            // scheduled at once.
            if (notification.delayMillis > 0 && !PermissionHelper.hasExactAlarmPermission(activity)) {
                requestPermissionAndDefer(activity, notification);
                return;
            }
            scheduleLocalNotification(activity, notification);
        } catch (Exception e) {
            sendAddResult(notificationId, new PushResult(false, -1, e.getMessage()));
        }
    }

    private PendingNotification buildRequest(JSONObject payload, String notificationId) {
        JSONObject aps = requireObject(payload, "aps");
        JSONObject alert = requireObject(aps, "alert");
        String title = requireString(alert, "title");
        String body = requireString(alert, "body");
        Integer badge = parseBadge(aps);
        // The sound defaults to "default". A value made only of whitespace trims to "" and is then
        // left out of the payload JSON.
        String sound = aps.optString("sound", "default").trim();
        long delayMillis = parseDelayMillis(aps);
        String payloadJson = buildPayloadJson(payload, alert, notificationId, badge, sound);
        return new PendingNotification(notificationId, toNotificationId(notificationId),
                title, body, delayMillis, payloadJson, badge, sound);
    }

    private void requestPermissionAndDefer(Activity activity, PendingNotification request) {
        boolean alreadyPending;
        // The check and the registration happen under one lock, so two concurrent requests cannot
        // both install a listener. The later one gets code -4.
        synchronized (lock) {
            alreadyPending = pendingDelivery != null;
            if (!alreadyPending) {
                Application application = activity.getApplication();
                pendingDelivery = new PendingDelivery(application, request);
                lifecycleCallbacks = createLifecycleCallbacks();
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
        if (alreadyPending) {
            sendAddResult(request.notificationId, new PushResult(false, -4, "精确闹钟权限正在申请中"));
            return;
        }
        Logger.info("push", "延迟本地通知需要精确闹钟权限，打开系统授权页");
        // When the helper returns true, delivery is tried right away instead of waiting for a
        // resume. deliverPending clears the slot, so a later resume finds nothing to do.
        if (PermissionHelper.requestExactAlarmPermission(activity)) {
            deliverPending(activity);
        }
    }

    private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            // Leaving for the settings page pauses the activity. Marking the flag here keeps the
            // resume that comes before that pause from triggering delivery too early.
            @Override public void onActivityPaused(Activity activity) {
                synchronized (lock) {
                    // Any activity of the same Application qualifies, not just the one that asked
                    // for permission.
                    if (pendingDelivery != null && pendingDelivery.application == activity.getApplication()) {
                        pendingDelivery.resumedAfterPause = true;
                    }
                }
            }
            @Override public void onActivityResumed(Activity activity) {
                boolean shouldDeliver;
                synchronized (lock) {
                    // The decision is made under the lock, but deliverPending is called outside
                    // it, where it takes and clears the slot itself.
                    shouldDeliver = pendingDelivery != null
                            && pendingDelivery.application == activity.getApplication()
                            && pendingDelivery.resumedAfterPause;
                }
                if (shouldDeliver) {
                    deliverPending(activity);
                }
            }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        };
    }

    private void deliverPending(Activity activity) {
        PendingDelivery request;
        Application.ActivityLifecycleCallbacks callbacks;
        // The slot and listener are taken and cleared in one step, so the direct path and the
        // resume path can never both deliver the same request.
        synchronized (lock) {
            request = pendingDelivery;
            callbacks = lifecycleCallbacks;
            pendingDelivery = null;
            lifecycleCallbacks = null;
        }
        if (request == null) return;
        if (callbacks != null) {
            request.application.unregisterActivityLifecycleCallbacks(callbacks);
        }
        // The permission is checked again because the user may have left the settings page without
        // granting it; that case is reported with code -4.
        if (!PermissionHelper.hasExactAlarmPermission(activity)) {
            sendAddResult(request.notification.notificationId,
                    new PushResult(false, -4, "精确闹钟权限未开启"));
            return;
        }
        Logger.info("push", "精确闹钟权限已开启，继续添加延迟本地通知");
        scheduleLocalNotification(activity, request.notification);
    }

    private void scheduleLocalNotification(Activity activity, PendingNotification request) {
        try {
            final String notificationId = request.notificationId;
            // Guarantees exactly one reply per request, whether it comes from the listener, the
            // not-accepted branch below, or a duplicate listener call, which is ignored.
            final AtomicBoolean completed = new AtomicBoolean(false);
            ResultListener listener = new ResultListener() {
                @Override
                public void onResult(PushResult result) {
                    if (!completed.compareAndSet(false, true)) return;
                    PushResult safeResult = result == null
                            ? new PushResult(false, -1, "本地通知结果为空")
                            : result;
                    postOnUiThread(activity, notificationId, safeResult);
                }
            };

            boolean accepted = LocalNotifier.schedule(
                    activity,
                    request.title,
                    request.body,
                    request.requestId,
                    request.delayMillis,
                    request.payloadJson,
                    request.badge,
                    request.sound,
                    listener
            );
            // If LocalNotifier refuses the request and the listener has not already answered, a
            // failure is posted in its place.
            if (!accepted && completed.compareAndSet(false, true)) {
                postOnUiThread(activity, notificationId,
                        new PushResult(false, -1, "本地通知请求未提交"));
            }
        } catch (Exception e) {
            // An exception from schedule is reported directly on the calling thread, not posted to
            // the UI thread.
            sendAddResult(request.notificationId, new PushResult(false, -1, e.getMessage()));
        }
    }

    private void postOnUiThread(Activity activity, String notificationId, PushResult result) {
        // Listener results may arrive on another thread, so replies are moved to the activity's UI
        // thread.
        activity.runOnUiThread(() -> notifyAddResult(notificationId, result));
    }

    private void notifyAddResult(String notificationId, PushResult result) {
        sendAddResult(notificationId, result);
    }

    private long parseDelayMillis(JSONObject aps) {
        // An absolute time in dateComponents takes priority over afterTimeInterval. A time that
        // has already passed gives 0, which means an immediate notification.
        String dateComponents = aps.optString("dateComponents", "").trim();
        if (!dateComponents.isEmpty()) {
            // 按本地时区解析，并严格校验日历日期。
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date target = format.parse(dateComponents, position);
            // The whole string must be used by the parse. Trailing text, or a date like month 13
            // that the strict format rejects, throws.
            if (target == null || position.getIndex() != dateComponents.length()) {
                throw new IllegalArgumentException("aps.dateComponents 格式必须为 yyyy-MM-dd HH:mm:ss");
            }
            return Math.max(0L, target.getTime() - System.currentTimeMillis());
        }
        if (aps.has("afterTimeInterval") && !aps.isNull("afterTimeInterval")) {
            double interval;
            Object value = aps.opt("afterTimeInterval");
            try {
                // Both a JSON number and a numeric string are accepted, so 1.5 and "1.5" each
                // become 1500 ms.
                interval = value instanceof Number
                        ? ((Number) value).doubleValue()
                        : Double.parseDouble(String.valueOf(value));
            } catch (Exception e) {
                throw new IllegalArgumentException("aps.afterTimeInterval must be a number");
            }
            if (Double.isNaN(interval) || Double.isInfinite(interval) || interval < 0) {
                throw new IllegalArgumentException("aps.afterTimeInterval must be greater than or equal to 0");
            }
            double delayMs = interval * 1000.0;
            // This is Long.MAX_VALUE as a double. Larger delays are rejected rather than clamped
            // by Math.round.
            if (delayMs > 9.223372036854776E18) {
                throw new IllegalArgumentException("aps.afterTimeInterval is too large");
            }
            return Math.round(delayMs);
        }
        return 0L;
    }

    private Integer parseBadge(JSONObject aps) {
        if (!aps.has("badge") || aps.isNull("badge")) return null;
        // A value that cannot be read as an int falls back to -1 and is rejected the same way as a
        // negative badge.
        int badge = aps.optInt("badge", -1);
        if (badge < 0) {
            throw new IllegalArgumentException("aps.badge must be greater than or equal to 0");
        }
        return badge;
    }

    private JSONObject requireObject(JSONObject source, String key) {
        JSONObject value = source.optJSONObject(key);
        if (value == null) throw new IllegalArgumentException(key + " is required");
        return value;
    }

    private String requireString(JSONObject source, String key) {
        // optString turns non-string values into text. A value made only of whitespace counts as
        // missing.
        String value = source.optString(key, "").trim();
        if (value.isEmpty()) throw new IllegalArgumentException(key + " is required");
        return value;
    }

    private JSONObject extractPayload(JSONObject request) {
        JSONObject data = request.optJSONObject("data");
        // data.payload is preferred; a top-level payload is used only when that is absent.
        JSONObject payload = data == null ? null : data.optJSONObject("payload");
        if (payload == null) payload = request.optJSONObject("payload");
        if (payload == null) throw new IllegalArgumentException("data.payload is required");
        return payload;
    }

    private String readAction(JSONObject request) {
        // A top-level action wins over data.action. If neither is present, the result is "", which
        // handleAction rejects as unsupported.
        String action = request.optString("action", "").trim();
        if (!action.isEmpty()) return action;
        JSONObject data = request.optJSONObject("data");
        return data == null ? "" : data.optString("action", "").trim();
    }

    private long toNotificationId(String notificationId) {
        try {
            long value = Long.parseLong(notificationId);
            // A positive numeric id is used as is. For example, "42" gives 42, while "0", "-5" or
            // "abc" fall through to the hash ("abc" gives 96354).
            if (value > 0) return value;
        } catch (NumberFormatException ignored) {}
        // 取 hashCode 的低 31 位作为非负 ID，为 0 时用 1。
        long id = notificationId.hashCode() & 0x7FFFFFFFL;
        return id == 0L ? 1L : id;
    }

    private String buildPayloadJson(JSONObject request, JSONObject alert, String notificationId,
                                     Integer badge, String sound) {
        JSONObject extra = new JSONObject();
        try {
            // The original string id is stored here, not the numeric id, so a receiver of the
            // payload sees what the caller sent.
            extra.put("notificationID", notificationId);
            String subtitle = alert.optString("subtitle", "").trim();
            if (!subtitle.isEmpty()) extra.put("subtitle", subtitle);
            if (badge != null) extra.put("badge", badge);
            if (!sound.isEmpty()) extra.put("sound", sound);
            // pushData is read from the payload object passed in as request; a JSON null is
            // dropped rather than copied.
            Object pushData = request.opt("pushData");
            if (pushData != null && pushData != JSONObject.NULL) {
                extra.put("pushData", pushData);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("payload 扩展数据解析失败: " + e.getMessage());
        }
        return extra.toString();
    }

    private void requestNotificationPermission(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("bamboo_sdk_notification", Context.MODE_PRIVATE);
        // The flag is written before the permission check. The automatic request is therefore made
        // at most once, even if permission was already granted at that time.
        if (prefs.getBoolean("notification_auto_requested", false)) {
            return;
        }
        prefs.edit().putBoolean("notification_auto_requested", true).apply();

        if (PermissionHelper.hasNotificationPermission(activity)) {
            return;
        }
        // The result is only logged; the init reply has already been decided and does not wait for
        // this request.
        PermissionHelper.requestNotificationPermission(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                Logger.info("push", "推送初始化时通知权限已授予");
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                Logger.info("push", "推送初始化时通知权限未授予");
            }
        });
    }

    private void sendInitSuccess(boolean alreadyInitialized) {
        JSONObject data = new JSONObject();
        // If building data fails, the error is logged and the success reply is still sent.
        try {
            data.put("initialized", true);
            data.put("reused", alreadyInitialized);
        } catch (Exception e) {
            Logger.warn("push", "sendInitSuccess error: " + e.getMessage());
        }
        JsonHelper json = new JsonHelper()
                .putString("action", "init")
                .putInt("code", 0)
                .putString("msg", "success")
                .putObject("data", data);
        String result = json.toString();
        Logger.info("push", "推送初始化成功回调：" + result);
        callback.onSuccess("push", result);
    }

    private void sendBadgeResult(Integer badge, boolean success, String msg) {
        JSONObject data = new JSONObject();
        try {
            // When validation failed, badge is null and data stays empty.
            if (badge != null) data.put("badge", badge.intValue());
        } catch (Exception e) {
            Logger.warn("push", "构造角标数量回调失败：" + e.getMessage());
        }
        JsonHelper json = new JsonHelper()
                .putString("action", "setIconBadge")
                .putInt("code", success ? 0 : -1)
                .putString("msg", msg == null ? "" : msg)
                .putObject("data", data);
        String result = json.toString();
        if (success) {
            Logger.info("push", "设置角标数量成功回调：" + result);
            callback.onSuccess("push", result);
        } else {
            Logger.error("push", "设置角标数量失败回调：" + result);
            callback.onFailure("push", result);
        }
    }

    private void sendAddResult(String notificationId, PushResult result) {
        // The code comes straight from PushResult, so callers see codes such as -1 and -4. The
        // reply has no data field; notificationID sits at the top level.
        String msg = result.getMessage() == null ? "" : result.getMessage();
        JsonHelper json = new JsonHelper()
                .putString("action", "addLocalNotification")
                .putInt("code", result.getCode())
                .putString("msg", msg)
                .putString("notificationID", notificationId == null ? "" : notificationId);
        String jsonResult = json.toString();
        if (result.isSuccess()) {
            Logger.info("push", "添加本地通知成功回调：" + jsonResult);
            callback.onSuccess("push", jsonResult);
        } else {
            Logger.error("push", "添加本地通知失败回调：" + jsonResult);
            callback.onFailure("push", jsonResult);
        }
    }

    private void sendErrorResponse(String action, String msg) {
        // Always a failure with code -1 and an empty data object; a null action or message becomes
        // "".
        String jsonResult = new JsonHelper()
                .putString("action", action == null ? "" : action)
                .putInt("code", -1)
                .putString("msg", msg == null ? "" : msg)
                .putObject("data", new JSONObject())
                .toString();
        Logger.error("push", "推送 Extend 失败回调：" + jsonResult);
        callback.onFailure("push", jsonResult);
    }
}
