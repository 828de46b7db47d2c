/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth), a vendor jar that is not served by Maven
 * Central. Written from the calls in this project only. There is no QQ client behind it: login and
 * share answer "QQ not installed" through onError, unless a test sets a result with setTestResult.
 * A share then opens QQ for a result; QQ's answer comes back through onActivityResultData.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.connect.common.Constants;
import com.tencent.connect.common.UIListenerManager;
import com.tencent.open.log.Tracer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One QQ app id: its session (open id, access token, expiry), login and share. Sessions are kept
 * per app id for the life of the process. Results are posted to the main looper.
 */
public class Tencent {
    private static final String TAG = "Tencent";
    /** Request code of the login page; its result comes back through onActivityResultData. */
    private static final int REQUEST_LOGIN = 11101;
    /** Error code when QQ cannot be reached. */
    private static final int ERROR_NOT_AVAILABLE = -1;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static volatile boolean permissionGranted;
    private static volatile Tracer customLogger;
    private static volatile Object testResult;

    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAtMs;

    private static final class Session {
        final String openId;
        final String accessToken;
        final long expiresAtMs;

        Session(String openId, String accessToken, long expiresAtMs) {
            this.openId = openId;
            this.accessToken = accessToken;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return createInstance(appId, context, null);
    }

    /**
     * authority is the FileProvider authority used for shared files; null means the default.
     */
    public static Tencent createInstance(String appId, Context context, String authority) {
        trace(Log.INFO, "createInstance appId=" + appId + ", authority=" + authority, null);
        return new Tencent(appId);
    }

    /**
     * The user's privacy consent; login and share fail until it is granted.
     */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    /**
     * Sends the SDK's log lines to tracer instead of android.util.Log.
     */
    public static void setCustomLogger(Tracer tracer) {
        customLogger = tracer;
    }

    /**
     * For tests: QQ counts as installed and every login completes with response (a share waits for
     * QQ's activity result). A
     * JSONObject login response carrying openid, access_token and expires_in (seconds) also
     * becomes the session. null goes back to "QQ not installed".
     */
    public static void setTestResult(Object response) {
        testResult = response;
    }

    /**
     * The stored session of appId as {openid, access_token, expires_in (seconds left)}, or null
     * when there is none or it has expired.
     */
    public JSONObject loadSession(String appId) {
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(appId);
        }
        long leftMs = session == null ? 0 : session.expiresAtMs - System.currentTimeMillis();
        if (leftMs <= 0) {
            return null;
        }
        try {
            return new JSONObject()
                    .put("openid", session.openId)
                    .put("access_token", session.accessToken)
                    .put("expires_in", leftMs / 1000);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * expiresIn is in seconds from now; a value that is not a number counts as expired.
     */
    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        expiresAtMs = System.currentTimeMillis() + seconds * 1000;
    }

    /**
     * True when an open id and an access token are set and the token has not expired.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)
                && System.currentTimeMillis() < expiresAtMs;
    }

    /**
     * This stub ignores context and counts QQ as installed only while a test result is set through
     * setTestResult. The QQ Connect SDK instead checks the device for the QQ app.
     */
    public boolean isQQInstalled(Context context) {
        return testResult != null;
    }

    /**
     * Starts a QQ login. listener waits under request code 11101 and gets the answer later on the
     * main looper. Returns 0 when the login started, -1 when it could not.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        UIListenerManager.getInstance().setListenerWithRequestcode(REQUEST_LOGIN, listener);
        Object result = testResult;
        if (!permissionGranted || result == null) {
            String reason = !permissionGranted ? "privacy permission not granted" : "QQ is not installed";
            trace(Log.WARN, "login scope=" + scope + " failed: " + reason, null);
            MAIN.post(() -> {
                IUiListener waiting = UIListenerManager.getInstance().getListnerWithRequestCode(REQUEST_LOGIN);
                UIListenerManager.getInstance().setListenerWithRequestcode(REQUEST_LOGIN, null);
                if (waiting != null) {
                    waiting.onError(new UiError(ERROR_NOT_AVAILABLE, reason, "no QQ client behind the stand-in SDK"));
                }
            });
            return -1;
        }
        if (result instanceof JSONObject) {
            saveSession((JSONObject) result);
        }
        trace(Log.INFO, "login scope=" + scope + " answered by the test result", null);
        MAIN.post(() -> {
            IUiListener waiting = UIListenerManager.getInstance().getListnerWithRequestCode(REQUEST_LOGIN);
            UIListenerManager.getInstance().setListenerWithRequestcode(REQUEST_LOGIN, null);
            if (waiting != null) {
                waiting.onComplete(result);
            }
        });
        return 0;
    }

    /**
     * Forgets the session of this app id.
     */
    public void logout(Context context) {
        openId = null;
        accessToken = null;
        expiresAtMs = 0;
        synchronized (SESSIONS) {
            SESSIONS.remove(appId);
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQQ", activity, params, Constants.REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQzone", activity, params, Constants.REQUEST_QZONE_SHARE, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("publishToQzone", activity, params, Constants.REQUEST_QZONE_SHARE, listener);
    }

    /**
     * Passes an activity result (request code 11101 for login) to listener, or to the listener
     * waiting for that code. Returns false when nobody waits for it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return UIListenerManager.getInstance().onActivityResult(requestCode, resultCode, data, listener);
    }

    /**
     * Opens QQ (package com.tencent.mobileqq) with params for a result under requestCode; listener
     * waits under that code until the activity result is passed to onActivityResultData.
     */
    private void share(String action, Activity activity, Bundle params, int requestCode, IUiListener listener) {
        Object result = testResult;
        if (!permissionGranted || result == null) {
            String reason = !permissionGranted ? "privacy permission not granted" : "QQ is not installed";
            trace(Log.WARN, action + " failed: " + reason, null);
            if (listener != null) {
                MAIN.post(() -> listener.onError(new UiError(ERROR_NOT_AVAILABLE, reason, "no QQ client behind the stand-in SDK")));
            }
            return;
        }
        trace(Log.INFO, action + " opens QQ, request code " + requestCode, null);
        UIListenerManager.getInstance().setListenerWithRequestcode(requestCode, listener);
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).putExtras(params);
        activity.startActivityForResult(intent, requestCode);
    }

    private void saveSession(JSONObject response) {
        String id = response.optString("openid");
        String token = response.optString("access_token");
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(token)) {
            return;
        }
        setOpenId(id);
        setAccessToken(token, response.optString("expires_in", "0"));
        synchronized (SESSIONS) {
            SESSIONS.put(appId, new Session(id, token, expiresAtMs));
        }
    }

    private static void trace(int level, String msg, Throwable tr) {
        Tracer tracer = customLogger;
        if (tracer != null) {
            tracer.trace(level, TAG, msg, tr);
        } else {
            Log.println(level, TAG, msg);
        }
    }
}
