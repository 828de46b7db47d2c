/*
 * Registers an adapter on the transport so that host messages reach handleMessage. Each message
 * first releases the ClientSender's queue and is then parsed as JSON. run switches on its type to
 * call either the BambooAnalytics singleton or the BambooCore singleton, reading arguments from
 * params with opt defaults. Nested order and role objects are rebuilt by two static converters.
 */
package sdk.bridge;

import com.welnevia.AnalyticsApi;
import com.welnevia.BambooAnalytics;
import com.welnevia.BambooCore;

import log.Logger;

import model.OrderInfo;
import model.RoleInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.game.MicroGameManager;
import transport.CloudTransport;

/**
 * Runs the SDK calls that the host sends as {"type": ..., "params": {...}} packets (the packets
 * CloudSender builds) on this app's SDK. Their results go back through the ClientSender, which
 * waits for the host's first message before it sends anything.
 */
public class SdkInitializer implements MicroGameManager.PackageHandler {
    private static final String TAG = "SdkInitializer";

    private final ClientSender sender;

    public SdkInitializer(CloudTransport cloudTransport, ClientSender sender) {
        this.sender = sender;
        // From here on, every message on this transport reaches handleMessage through the adapter.
        cloudTransport.setListener(new SdkCallbackAdapter(this));
    }

    /**
     * Runs one host packet. A packet that cannot be parsed or has an unknown type is logged and
     * dropped. The calls run without an activity, so BambooCore uses its current top activity.
     */
    void handleMessage(String message) {
        // Called before parsing, so even a packet that fails to parse releases the results queued
        // in the sender.
        sender.onHostReady();
        try {
            JSONObject packet = new JSONObject(message);
            // A missing type becomes "", which matches no case and is logged as unknown.
            String type = packet.optString("type", "");
            JSONObject params = packet.optJSONObject("params");
            // A missing params is replaced by an empty object, so the cases can call opt methods
            // without null checks: {"type":"EXIT"} still runs core.exit.
            if (params == null) {
                params = new JSONObject();
            }
            run(type, params);
        } catch (Exception e) {
            Logger.error(TAG, "host message not handled: " + message);
            Logger.logUnhandled(e);
        }
    }

    private void run(String type, JSONObject params) {
        BambooCore core = BambooCore.getInstance();
        BambooAnalytics analytics = BambooAnalytics.get();
        switch (type) {
            case "TA_USER_APPEND":
                analytics.userAppend(params);
                break;
            case "TA_USER_DELETE":
                analytics.userDelete();
                break;
            case "TA_USER_SET":
                analytics.userSet(params);
                break;
            case "TA_USER_SET_ONCE":
                analytics.userSetOnce(params);
                break;
            case "TA_USER_UNSET": {
                JSONArray sets = params.optJSONArray("sets");
                // Each entry of sets is unset separately: {"sets":["a","b"]} calls userUnSet("a")
                // and then userUnSet("b"). A missing array unsets nothing.
                for (int i = 0; sets != null && i < sets.length(); i++) {
                    analytics.userUnSet(sets.optString(i));
                }
                break;
            }
            case "TA_USER_UNIQ_APPEND":
                analytics.userUniqAppend(params);
                break;
            case "TA_USER_ADD":
                analytics.userAdd(params);
                break;
            case "TA_EVENT":
                // A missing eventName is passed as "", and missing properties as null.
                analytics.taEvent(params.optString("eventName"), params.optJSONObject("properties"));
                break;
            case "TA_LOGIN":
                analytics.login(params.optString("AccountId"));
                break;
            case "TA_LOGOUT": {
                // Logout only runs when the analytics object has an underlying SDK instance.
                AnalyticsApi sdk = analytics.getAnalyticsSdk();
                if (sdk != null) {
                    sdk.taLogout();
                }
                break;
            }
            case "SET_BB_SUPER_PROPERTIES":
                analytics.setSuperProperties(params);
                break;
            case "USER_CENTER":
                core.openUserCenter(null);
                break;
            case "LOGIN":
                // When the packet has no login type, -1 is passed.
                core.login(null, params.optInt("type", -1));
                break;
            case "LOGOUT":
                // isPop asks for the logout with its confirmation, as the game's requestLogout.
                core.logout(null, params.optBoolean("isPop", false), false);
                break;
            case "PAY":
                // A missing order or role reaches core.pay as null.
                core.pay(null, toOrder(params.optJSONObject("order")), toRole(params.optJSONObject("role")));
                break;
            case "SET_ROLE_INFO":
                core.submitRoleInfo(null, toRole(params.optJSONObject("role")), params.optInt("tp", 0));
                break;
            case "OPEN_PAGE":
                core.openPage(null, params.optInt("tp", 0), params.optString("url", ""));
                break;
            case "CUSTOM_SERVER":
                core.openCustomServer(null);
                break;
            case "EXIT":
                core.exit(null);
                break;
            case "DEVICE_NOTCH":
                core.requestNotch(null);
                break;
            case "GET_EXTEND":
                // The module name defaults to "" and its argument is always the empty JSON object
                // text.
                core.callExtend(null, params.optString("modName", ""), "{}");
                break;
            case "OPEN_APP_STORE":
                core.openAppStore(null);
                break;
            case "APP_STORE_COMMENT":
                // An app store review is requested through the same extend call, with a fixed
                // module name.
                core.callExtend(null, "app_write_review", "{}");
                break;
            case "CANCEL_NOTIFICATION": {
                List<Integer> ids = new ArrayList<>();
                JSONArray array = params.optJSONArray("notify_id");
                // optInt coerces each entry, so ["3","x"] gives the id list [3, 0]. A missing
                // array cancels with an empty list.
                for (int i = 0; array != null && i < array.length(); i++) {
                    ids.add(array.optInt(i));
                }
                core.cancelNotifications(null, ids);
                break;
            }
            case "SHOW_NOTIFICATION": {
                JSONObject notify = params.optJSONObject("notify");
                if (notify == null) {
                    notify = new JSONObject();
                }
                // Missing fields default to 0 for the id and delay and to "" for the icon path,
                // title and message.
                core.showNotification(null, notify.optInt("notifyId", 0), notify.optInt("delayed", 0),
                        notify.optString("largeIconPath", ""), notify.optString("title", ""),
                        notify.optString("message", ""));
                break;
            }
            default:
                // Unknown types are only logged; no failure packet goes back to the host.
                Logger.warn(TAG, "unknown host packet type: " + type);
        }
    }

    /** The order of a PAY packet, with CloudSender's keys; null when the packet has none. */
    private static OrderInfo toOrder(JSONObject json) {
        // Missing string keys become "" and missing int keys become 0: {"cpOrderId":"A1"} yields
        // money 0, coin 0, num 0 and an empty currency.
        if (json == null) {
            return null;
        }
        OrderInfo order = new OrderInfo();
        order.setCpOrderId(json.optString("cpOrderId"));
        order.setItemId(json.optString("itemId"));
        order.setItemName(json.optString("itemName"));
        order.setItemDesc(json.optString("itemDesc"));
        order.setCallBackUrl(json.optString("callBackUrl"));
        order.setMoney(json.optInt("money"));
        order.setCurrency(json.optString("currency"));
        order.setCoin(json.optInt("coin"));
        order.setNum(json.optInt("num"));
        order.setExtra(json.optString("extra"));
        order.setSign(json.optString("sign"));
        return order;
    }

    /** The role of a PAY or SET_ROLE_INFO packet, with CloudSender's keys; null when absent. */
    private static RoleInfo toRole(JSONObject json) {
        // Every role field is read as a string, so a numeric roleLevel of 12 is stored as "12".
        if (json == null) {
            return null;
        }
        RoleInfo role = new RoleInfo();
        role.setServerId(json.optString("serverId"));
        role.setServerName(json.optString("serverName"));
        role.setRoleId(json.optString("roleId"));
        role.setRoleName(json.optString("roleName"));
        role.setRoleLevel(json.optString("roleLevel"));
        role.setVipLevel(json.optString("vipLevel"));
        role.setRolePower(json.optString("rolePower"));
        role.setServerArea(json.optString("serverArea"));
        role.setServerGroup(json.optString("serverGroup"));
        return role;
    }
}
