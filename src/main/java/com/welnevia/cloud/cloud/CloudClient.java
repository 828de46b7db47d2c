/*
 * Decodes JSON result messages that arrive over a CloudTransport and turns each one into a call on
 * the WelneVia singleton or on one of the listeners it holds. The constructor puts a CloudCallback
 * on the transport, so control runs from the transport to CloudCallback.onMessage, then to
 * handleMessage, then to one handler per message type. The only state kept here is token, which a
 * successful login sets and a successful logout clears. Parse errors and exceptions thrown by
 * listeners are caught in handleMessage and logged, so one bad message does not stop later ones.
 */
package com.welnevia.cloud.cloud;

import android.app.Activity;

import com.welnevia.WelneVia;

import callback.EventSink;
import callback.LoginCallback;
import callback.NotchCallback;
import callback.NotificationCallback;
import log.Logger;
import model.PayResult;
import model.UserInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import sdk.game.MicroGameManager;
import transport.CloudTransport;

/**
 * Receives the results that the host sends back for CloudSender's packets, in the shape the
 * host's ClientSender writes: {"type": ..., "stated": 0 result, 1 cancel, 2 failure, "params" or
 * "error": {"code", "msg"}}. Each result goes to the game's listeners registered on WelneVia.
 */
public class CloudClient implements MicroGameManager.PackageHandler {
    private static final String TAG = "CloudClient";

    private final WelneVia sdk;
    private final CloudTransport transport;
    /** Token of the host's last successful login; CloudSender.getSessionId reads it. */
    public String token;

    /**
     * Wires the transport to this client. From here on each incoming message reaches handleMessage
     * through a CloudCallback; the activity argument is not stored.
     */
    public CloudClient(CloudTransport transport, Activity activity) {
        this.sdk = WelneVia.getInstance();
        this.transport = transport;
        this.transport.setListener(new CloudCallback(this));
    }

    /** Handles one host message; one that cannot be parsed or has an unknown type is dropped. */
    void handleMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // optString with a default never returns null, which matters because a string switch
            // on null would throw.
            String type = json.optString("type", "");
            // A missing "stated" counts as 0, a result. For example {"type":"LOGOUT"} clears token
            // and reports logout success.
            int stated = json.optInt("stated", 0);
            JSONObject params = json.optJSONObject("params");
            // params and error fall back to empty objects so the handlers can call opt methods
            // without null checks.
            if (params == null) {
                params = new JSONObject();
            }
            JSONObject error = json.optJSONObject("error");
            if (error == null) {
                error = new JSONObject();
            }
            // A code of -1 and an empty msg stand in for an absent error object.
            int code = error.optInt("code", -1);
            String msg = error.optString("msg", "");
            switch (type) {
                case "LOGIN":
                    onLogin(stated, params, code, msg);
                    break;
                case "LOGOUT":
                    if (stated == 0) {
                        // Clearing the token means CloudSender.getSessionId no longer sees the old
                        // session after the host confirms the logout.
                        token = null;
                        sdk.onLogoutSuccess();
                    } else {
                        sdk.onLogoutFail(code, msg);
                    }
                    break;
                case "PAY":
                    onPay(stated, params, code, msg);
                    break;
                case "EXIT":
                    // EXIT results are reported through the SDK's onInitSuccess and onInitFail
                    // hooks.
                    if (stated == 0) {
                        sdk.onInitSuccess();
                    } else {
                        sdk.onInitFail(code, msg);
                    }
                    break;
                case "GET_EXTEND":
                    onExtend(stated, params);
                    break;
                case "DEVICE_NOTCH":
                    onNotch(stated, params, msg);
                    break;
                case "INITIATIVE_SENDER":
                    onNotification(params);
                    break;
                default:
                    // An unknown type is only logged, so the message is dropped without any
                    // listener being told.
                    Logger.warn(TAG, "unknown host result type: " + type);
            }
        } catch (Exception e) {
            // The raw message is logged because the exception may have come from a listener rather
            // than from parsing.
            Logger.error(TAG, "host message not handled: " + message);
            Logger.logUnhandled(e);
        }
    }

    /**
     * stated 2 is a failure, 1 is a cancel, and any other value is treated as success and builds a
     * UserInfo from params.
     */
    private void onLogin(int stated, JSONObject params, int code, String msg) {
        // A failure goes through the SDK even when no login listener is set; a cancel or success
        // needs the listener and is dropped without it.
        if (stated == 2) {
            sdk.onLoginFail(code, msg);
            return;
        }
        LoginCallback listener = sdk.getLoginListener();
        if (listener == null) {
            Logger.warn(TAG, "login result dropped: no login listener");
            return;
        }
        if (stated == 1) {
            listener.onCancel();
            return;
        }
        UserInfo user = new UserInfo();
        // Missing booleans read as false and missing strings as "", so a sparse result still
        // yields a UserInfo with empty fields.
        user.setVisitor(params.optBoolean("isGuest"));
        user.setRealAuth(params.optBoolean("realAuth"));
        user.setAccountType(params.optString("accountType"));
        user.setUserId(params.optString("userID"));
        user.setOpenId(params.optString("openId"));
        user.setToken(params.optString("token"));
        user.setMobile(params.optString("mobile"));
        user.setMobileAccount(params.optString("mobileAccount"));
        user.setDeviceId(params.optString("deviceId"));
        user.setUsername(params.optString("userName"));
        user.setExtra(params.optString("extra"));
        user.setChannelUserId(params.optString("channelUserId"));
        // token is stored before the listener runs, so code inside onSuccess already sees the new
        // session.
        token = user.getToken();
        listener.onSuccess(user);
    }

    private void onPay(int stated, JSONObject params, int code, String msg) {
        // Cancel and failure read the order id from "cpOrderID". A success reads it again from
        // "cp_order_id", so each key applies only to its own outcome.
        String cpOrderId = params.optString("cpOrderID", "");
        if (stated == 1) {
            sdk.reportPayCancel(cpOrderId);
        } else if (stated == 2) {
            // The host sends the failure message under params.message.
            sdk.reportPayFail(cpOrderId, code, params.optString("message", msg));
        } else {
            // Any stated other than 1 or 2 is a success. A missing money field becomes 0 and a
            // missing string becomes "".
            cpOrderId = params.optString("cp_order_id", "");
            PayResult result = new PayResult(cpOrderId, params.optString("order_id", ""),
                    params.optString("extra", ""), params.optString("currency", ""),
                    params.optString("item_id", ""), params.optString("role_id", ""),
                    params.optString("server_id", ""), params.optInt("money", 0));
            sdk.reportPaySuccess(result, cpOrderId, "");
        }
    }

    private void onExtend(int stated, JSONObject params) {
        String modName = params.optString("modName", "");
        if (stated == 0) {
            // When no info object is given, "{}" is passed on, so the receiver always gets valid
            // JSON text.
            JSONObject info = params.optJSONObject("info");
            sdk.sendExtendData(modName, info == null ? "{}" : info.toString());
            return;
        }
        // A failure reaches the game only if an extends listener is set, and its text comes from
        // params.message rather than error.msg.
        EventSink listener = sdk.getExtendsListener();
        if (listener != null) {
            listener.onFail(modName, params.optString("message", ""));
        }
    }

    private void onNotch(int stated, JSONObject params, String msg) {
        NotchCallback listener = sdk.getConfigListener();
        if (listener == null) {
            Logger.warn(TAG, "notch result dropped: no notch listener");
            return;
        }
        // Only stated 0 counts as success; missing insets read as 0 and a missing hasNotch as
        // false.
        if (stated == 0) {
            listener.onSuccess(params.optBoolean("hasNotch"), params.optInt("top"),
                    params.optInt("bottom"), params.optInt("left"), params.optInt("right"));
        } else {
            // The host sends the notch error code as msg.
            listener.onFail(msg, "");
        }
    }

    /** Code 1 is a notification click with its data, code 2 a new push token. */
    private void onNotification(JSONObject params) {
        // Any code other than 1 or 2 is ignored.
        if (params.optInt("code") == 1) {
            Map<String, Object> data = new HashMap<>();
            JSONObject json = params.optJSONObject("data");
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are copied with opt, so nested objects and arrays stay as JSONObject
                    // and JSONArray inside the map.
                    data.put(key, json.opt(key));
                }
            }
            sdk.notifyEvent(params.optString("notifyId", ""), data);
        } else if (params.optInt("code") == 2) {
            NotificationCallback listener = sdk.getNotifyListener();
            if (listener != null) {
                listener.onToken(params.optString("notifyToken", ""));
            }
        }
    }
}
