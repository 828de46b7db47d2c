/*
 * A static bridge between Unity C# and the SDK. Unity calls these methods with plain strings or
 * JSON text; they parse it and call the CloudSender that OnCreate obtains. Results come back
 * through the listeners that OnCreate registers on WelneVia, which answer with
 * UnityPlayer.UnitySendMessage. OnCreate must run first, because most of the other methods
 * dereference cloudSender. Init results and push events that arrive before Init names the
 * receiving Unity object are held in static fields and delivered when Init runs. A separate
 * one-shot receiver, set by OnSDKCreate, gets the first agreement or init result.
 */
package com.welnevia.cloud.cloud;

import android.content.pm.PackageManager;
import android.os.Trace;

import com.welnevia.BambooCore;
import com.welnevia.WelneVia;
import com.unity3d.player.UnityPlayer;

import app.account.AppConfig;
import log.Logger;
import sdk.game.MicroGameManager;
import model.BindAccountInfo;
import model.OrderInfo;
import model.PayResponse;
import model.RoleInfo;
import model.UserInfo;

import callback.AccountBindCallback;
import callback.Callback;
import callback.ConfigProvider;
import callback.EventSink;
import callback.ExitCallback;
import callback.LoginCallback;
import callback.LogoutCallback;
import callback.NotificationCallback;
import listener.PayCallback;
import callback.SwitchCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKInterface {

    private static final String TAG = "SDKInterface";
    /**
     * Unity object named by Init, and the target of listener replies; it stays null until Init
     * runs.
     */
    static String gameObjectName;
    /**
     * Assigned only in OnCreate; calls made before OnCreate find it null.
     */
    private static CloudSender cloudSender;
    /**
     * One-shot receiver set by OnSDKCreate. OnSDKCreateCall clears this field and
     * sdk_create_methodName before its single send.
     */
    static String sdk_create_gameObjectName;
    static String sdk_create_methodName;
    /**
     * Buffered push token and click payload, used while gameObjectName is null. Only the latest of
     * each is kept, and CheckNotifyEvent delivers and clears them.
     */
    static String Temp_onNotifyToken;
    static String Temp_onNotification;
    /**
     * Role from the last setRoleInfo, attached to every Pay. It is null if that call's JSON could
     * not be parsed.
     */
    static RoleInfo last_roleInfo;
    /**
     * Buffered init result waiting for Init: null means none, "" means success, and any other text
     * is the failure JSON.
     */
    static String initSuccess;
    /**
     * Cached after the first non-null read. A null from AppConfig is looked up again on the next
     * call.
     */
    static String channelId;

    public static void AppStoreComment(){
        cloudSender.appStoreComment();
    }

    /**
     * Expects a JSON array of ints. On a parse error the ids read so far are still cancelled; for
     * example [3,"x",5] cancels only 3.
     */
    public static void CancelNotifications(String idList){
        List<Integer> ids=new ArrayList<Integer>();
        try {
            JSONArray json=new JSONArray(idList);
            for(int i=0,l=json.length();i<l;++i)
            {
                ids.add(json.getInt(i));
            }
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        cloudSender.cancelNotification(ids);
    }

    public static void CheckNewReply() {
        cloudSender.getExtend("is_new_reply");
    }

    // Delivers push events that arrived before the game object was registered.
    static void CheckNotifyEvent(){
        if(Temp_onNotifyToken!=null){
            String token=Temp_onNotifyToken;
            Temp_onNotifyToken=null;
            OnCustonEvent("onNotifyToken",token);
        }
        if(Temp_onNotification!=null){
            String token=Temp_onNotification;
            Temp_onNotification=null;
            OnCustonEvent("onNotification",token);
        }
    }


    public static void CustomServer() {
        cloudSender.customServer();
    }

    public static void Exit() {
        cloudSender.exit();
    }

    public static String GetAppId() {
        return cloudSender.getAppId();
    }

    public static String GetBBPresetProperties(){
        return cloudSender.getPresetProperties();
    }

    public static String GetChannelId(){
        if(channelId==null) channelId= AppConfig.getInstance().getSourceChannel();
        return channelId;
    }
    public static String GetDeviceLevel(){
        return String.valueOf(cloudSender.getDeviceLevel());
    }

    public static void GetExtend(String modName){
        cloudSender.getExtend(modName);
    }

    public static int GetProcessMemory(){
        return cloudSender.getTotalPssMb();
    }

    public static void GuestUpgrade(){
        cloudSender.userCenter();
    }

    /**
     * Named object is stored first, so everything sent after this call, including buffered
     * results, reaches it.
     */
    public static void Init(String objName) {
        Logger.debugWithTag(TAG, "Init");
        gameObjectName = objName;

        // No buffered result yet, so init is started now.
        if(initSuccess==null){
            cloudSender.init();
        }else if(initSuccess.length()==0){
            initSuccess=null;
            UnityPlayer.UnitySendMessage(gameObjectName, "onInit", "");
            CheckNotifyEvent();
        }else{
            String msg=initSuccess;
            initSuccess=null;
            UnityPlayer.UnitySendMessage(gameObjectName, "onInit", msg);
        }
    }

    public static void Login() {
        Logger.debugWithTag(TAG, "Login");
        cloudSender.login(-1);
    }

    public static void Logout(boolean switch_account) {
        Logger.debugWithTag(TAG, "Logout");
        cloudSender.logout(switch_account);
    }


    /**
     * Opens the host channel (MicroGameManager) and registers every SDK listener. Apart from init
     * and push, listeners send to gameObjectName as is, even if Init has not run yet.
     */
    public static void OnCreate() {
        Logger.debugWithTag(TAG, "OnCreate");
        // The manager must be initialised with the current activity before getClient, and every
        // later cloudSender call depends on this assignment.
        MicroGameManager.getInstance().init(UnityPlayer.currentActivity, null);
        cloudSender = MicroGameManager.getClient();
        // When the agreement is accepted, "" goes to the OnSDKCreate receiver if one is still
        // pending. A refusal is only logged.
        WelneVia.getInstance().setReadyCallback(new Callback<Void>() {
            @Override
            public void onFail(int i, String s) {
                Logger.debugWithTag(TAG,"AcceptAgreement Error");
            }

            @Override
            public void onSuccess(Void aVoid) {
                Logger.debugWithTag(TAG,"AcceptAgreement Complete");
                OnSDKCreateCall("");
            }
        });
        WelneVia.getInstance().setInitCallback(new ConfigProvider() {
            @Override
            public void onFail(String error, String error1) {
                Logger.debugWithTag(TAG,"Init Failed");
                // The failure JSON has the shape {"error":..., "error1":...}.
                JSONObject obj=new JSONObject();
                try {
                    obj.put("error",error);
                    obj.put("error1",error1);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                String msg=obj.toString();
                // If the OnSDKCreate receiver took the failure, it is also buffered so a later
                // Init passes it to the game object. Otherwise it is sent at once, or buffered
                // while no object is named.
                if(!OnSDKCreateCall(msg)){
                    if(gameObjectName!=null) UnityPlayer.UnitySendMessage(gameObjectName, "onInit", msg);
                    else initSuccess=msg;
                }else{
                    initSuccess=msg;
                }
            }

            @Override
            public void onSuccess() {
                Logger.debugWithTag(TAG,"Init Success :"+sdk_create_gameObjectName);
                // While an OnSDKCreate receiver is pending, success only marks the user logged out
                // and buffers "" for Init. The receiver itself is not cleared here and stays for
                // OnSDKCreateCall.
                if(sdk_create_gameObjectName!=null) {
                    SDKInterface.getCloudSender().markLoggedOut(true);
                    initSuccess="";
                }
                else{
                    if(gameObjectName!=null){
                        UnityPlayer.UnitySendMessage(gameObjectName, "onInit", "");
                        CheckNotifyEvent();
                    }else{
                        initSuccess="";
                    }
                }
            }
        });
        WelneVia.getInstance().setLoginListener(new LoginCallback() {
            @Override
            public void onFail(int error, String error1) {
                JSONObject obj=new JSONObject();
                try {
                    // The numeric code is sent as text, so Unity reads "error":"5" rather than 5.
                    obj.put("error",""+error);
                    obj.put("error1",error1);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                UnityPlayer.UnitySendMessage(gameObjectName, "onLogin", obj.toString());
            }

            @Override
            public void onSuccess(UserInfo userInfo) {
                // Closes the most recent trace section opened on this thread.
                Trace.endSection();
                Logger.info("bambooseasdk", "login success openId:" + userInfo.getOpenId());
                UnityPlayer.UnitySendMessage(gameObjectName, "onLogin", ToJson(userInfo).toString());
            }

            @Override
            public void onCancel() {
                JSONObject obj=new JSONObject();
                try {
                    obj.put("error","onCancel");
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                UnityPlayer.UnitySendMessage(gameObjectName, "onLogin", obj.toString());
            }
        });
        WelneVia.getInstance().setLogoutListener(new LogoutCallback() {
            @Override
            public void onFail(String error, String error1) {
                // The pair is formatted without JSON quoting; for example "3" and "net" arrive as
                // [3,net].
                UnityPlayer.UnitySendMessage(gameObjectName, "onLogout", String.format("[%s,%s]",error,error1));
            }

            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(gameObjectName, "onLogout", "");
            }
        });
        WelneVia.getInstance().setRoleListener(new SwitchCallback() {
            @Override
            public void onFail(int error, String error1) {
                JSONObject obj=new JSONObject();
                try {
                    obj.put("error",""+error);
                    obj.put("error1",error1);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                UnityPlayer.UnitySendMessage(gameObjectName, "onSwitch", obj.toString());
            }

            @Override
            public void onSuccess(UserInfo userInfo) {
                UnityPlayer.UnitySendMessage(gameObjectName, "onSwitch", ToJson(userInfo).toString());
            }

            @Override
            public void onCancel() {
                JSONObject obj=new JSONObject();
                try {
                    obj.put("error","onCancel");
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                UnityPlayer.UnitySendMessage(gameObjectName, "onSwitch", obj.toString());
            }
        });
        // The ExitCallback is registered through setInitListener.
        WelneVia.getInstance().setInitListener(new ExitCallback() {
            @Override
            public void onFail(int error, String error1) {
                UnityPlayer.UnitySendMessage(gameObjectName, "onExit", String.format("[%s,%s]",""+error,error1));

            }

            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(gameObjectName, "onExit", "");
                // onExit is sent before the activity finishes, so Unity receives the message
                // first.
                UnityPlayer.currentActivity.finish();
            }
        });
        WelneVia.getInstance().setPaymentListener(new PayCallback() {
            @Override
            public void onSuccess(String var1, String var2, String var3) {
                JSONObject obj=new JSONObject();
                try {
                    obj.put("var1",var1);
                    obj.put("var2",var2);
                    obj.put("var3",var3);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                UnityPlayer.UnitySendMessage(gameObjectName, "onPay", obj.toString());
            }

            @Override
            public void onCancel(String error) {
                JSONObject obj=new JSONObject();
                try {
                    obj.put("error",error);
                    // "onCancel":"1" lets Unity tell a cancel apart from a failure, since both
                    // carry "error".
                    obj.put("onCancel","1");
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                UnityPlayer.UnitySendMessage(gameObjectName, "onPay", obj.toString());
            }

            @Override
            public void onFail(String var1, String var2, String var3) {
                JSONObject obj=new JSONObject();
                try {
                    obj.put("error",var1);
                    obj.put("error1",var2);
                    obj.put("error2",var3);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                UnityPlayer.UnitySendMessage(gameObjectName, "onPay", obj.toString());
            }
        });
        WelneVia.getInstance().setAnalyticsListener(new AccountBindCallback() {
            @Override
            public void onFail(int code, String data) {
                JSONObject json=new JSONObject();
                try {
                    json.put("code",code);
                    json.put("error",data);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                // Account-bind results reach Unity as a custom event whose param is this JSON
                // text.
                OnCustonEvent("OnAccountBind", json.toString());
            }

            @Override
            public void onSuccess(UserInfo account, PayResponse info) {
                JSONObject json=new JSONObject();
                try {
                    // userInfo and thirdPartyUserInfo are nested objects, not strings, inside the
                    // param text.
                    json.put("userInfo",ToJson(account));
                    json.put("thirdPartyUserInfo",ToJson(info));
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                OnCustonEvent("OnAccountBind", json.toString());
            }
        });
        WelneVia.getInstance().setStringCallback(new Callback<String>() {
            @Override
            public void onFail(int code, String data) {
                // A failed SKU query reaches Unity as the same event with an empty param.
                OnCustonEvent("OnSKUQuery","");
            }

            @Override
            public void onSuccess(String data) {
                OnCustonEvent("OnSKUQuery",data);
            }
        });
        WelneVia.getInstance().setNotifyListener(new NotificationCallback() {
            @Override
            public void onClick(String notifyId, Map<String, Object> data) {
                JSONObject json=new JSONObject();
                try {
                    json.put("data",data);
                    json.put("notifyId",notifyId);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                    Logger.error("Unity", "onNotification error:"+e.toString());
                }
                // With no Unity object named yet, the click waits for CheckNotifyEvent; a later
                // click overwrites an earlier unsent one.
                if (gameObjectName==null) {
                    SDKInterface.Temp_onNotification=json.toString();
                }else {
                    OnCustonEvent("onNotification", json.toString());
                }
            }

            @Override
            public void onToken(String token) {
                if (gameObjectName==null) {
                    SDKInterface.Temp_onNotifyToken =token;
                }else {
                    OnCustonEvent("onNotifyToken", token);
                }
            }
        });
        WelneVia.getInstance().setExtendsListener(new EventSink() {
            @Override
            public void onFail(String mode, String error) {
                JSONObject json=new JSONObject();
                try {
                    json.put("modName",mode);
                    json.put("error",error);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                // The event name includes the module, so each module gets its own event;
                // "is_new_reply" becomes "ExtendListener_is_new_reply". This overload drops the
                // event while no object is named.
                OnCustonEvent("ExtendListener_"+mode, json);
            }

            @Override
            public void onSuccess(String mode, String info) {
                JSONObject json=new JSONObject();
                try {
                    json.put("modName",mode);
                    json.put("info",info);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                OnCustonEvent("ExtendListener_"+mode, json);
            }
        });
    }

    /**
     * Wraps the pair as {"eventName":..., "param":...} and sends it to OnCustonEvent. Unlike the
     * JSONObject overload, it sends even when gameObjectName is null.
     */
    static void OnCustonEvent(String eventName,String param){
        JSONObject json=new JSONObject();
        try {
            json.put("eventName", eventName);
            json.put("param", param);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        UnityPlayer.UnitySendMessage(gameObjectName, "OnCustonEvent", json.toString());
    }
    /**
     * Writes eventName into the given object itself, so the caller's JSONObject is changed. An
     * extends success for "x" becomes {"modName":"x","info":...,"eventName":"ExtendListener_x"}.
     */
    static void OnCustonEvent(String eventName, JSONObject param){
        if (gameObjectName==null) return;
        try {
            param.put("eventName", eventName);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        UnityPlayer.UnitySendMessage(gameObjectName, "OnCustonEvent", param.toString());
    }

    /**
     * The receiver must be stored before init starts, so the init and ready callbacks can see it.
     */
    public static void OnSDKCreate(String objName,String methodName) {
        sdk_create_gameObjectName=objName;
        sdk_create_methodName=methodName;
        cloudSender.init();
    }

    /**
     * Both fields are cleared before the send, so only one result ever reaches this receiver. It
     * returns false when none is pending.
     */
    public static boolean OnSDKCreateCall(String msg) {
        if(sdk_create_gameObjectName==null) return false;
        String tempSdkObjectName=sdk_create_gameObjectName;
        String tempSdkMethodName=sdk_create_methodName;
        sdk_create_gameObjectName=null;
        sdk_create_methodName=null;
        UnityPlayer.UnitySendMessage(tempSdkObjectName,tempSdkMethodName, msg);
        return true;
    }

    /**
     * type must be integer text; otherwise NumberFormatException reaches the Unity caller and
     * nothing is opened.
     */
    public static void openPage(String type, String params){
        Integer.parseInt(type);
        cloudSender.openPage(Integer.parseInt(type),params);
    }

    public static void OpenStore(){
        cloudSender.openAppStore();
    }

    /**
     * Every key is required. On the first missing or mistyped key the error is logged and the
     * order built so far, or null if the text is not a JSON object, is still passed to pay with
     * last_roleInfo.
     */
    static void Pay(String productInfo){
        OrderInfo orderInfo=null;
        try {
            JSONObject json=new JSONObject(productInfo);
            orderInfo=new OrderInfo();
            orderInfo.setCpOrderId(json.getString("cpOrderId"));
            orderInfo.setItemId(json.getString("itemId"));
            orderInfo.setItemName(json.getString("itemName"));
            orderInfo.setItemDesc(json.getString("itemDesc"));
            orderInfo.setCallBackUrl(json.getString("callBackUrl"));
            orderInfo.setMoney(json.getInt("money"));
            orderInfo.setCurrency(json.getString("currency"));
            orderInfo.setCoin(json.getInt("coin"));
            orderInfo.setNum(json.getInt("num"));
            orderInfo.setExtra(json.getString("extra"));
            orderInfo.setIsTest(json.getInt("isTest"));
            orderInfo.setSign(json.getString("sign"));
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        cloudSender.pay(orderInfo,last_roleInfo);
    }

    // Only validates the id list; returns "0" when it cannot be parsed.
    public static String QuerySkuDetail(String json) {
        try {
            JSONArray arr=new JSONArray(json);
            String[] param=new String[arr.length()];
            for(int i=0;i<arr.length();++i){
                param[i]=arr.getString(i);
            }
            // A parsable array of strings gives "", and the ids are not sent anywhere.
            return "";
        } catch (JSONException e) {
            return "0";
        }

    }

    public static void ShowLanguage(String lang) {
        BambooCore.getInstance().setLanguage(UnityPlayer.currentActivity,lang);
    }

    /**
     * All five keys are required; if any is missing or mistyped, the error is logged and nothing
     * is shown.
     */
    public static void ShowNotification(String json) {
        int notifyId;
        int delayed;
        String largeIconPath;
        String title;
        String message;
        try {
            JSONObject param=new JSONObject(json);
            notifyId=param.getInt("notifyId");
            delayed=param.getInt("delayed");
            largeIconPath=param.getString("largeIconPath");
            title=param.getString("title");
            message=param.getString("message");
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            return;
        }
        cloudSender.showNotification(notifyId,delayed,largeIconPath,title,message);
        Logger.warn("Unity",String.format("ShowNotification notifyId:%d delayed:%d largeIconPath:%s title:%s message:%s",notifyId,delayed,largeIconPath,title,message));
    }

    /**
     * Always throws after logging, so the Unity call never returns normally.
     */
    public static void TestCrash() {
        Logger.warn("Unity","TestCrash");
        throw new RuntimeException("Test Crash");
    }

    public static void taEvent(String name,String json){
        // Invalid JSON still sends the event, but with an empty property object.
        cloudSender.taEvent(name,ToJSON(json));
    }

    /**
     * Never returns null: bad text is logged and replaced by an empty object.
     */
    static JSONObject ToJSON(String json){
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        return new JSONObject();
    }

    /**
     * A null account gives {}. Keys keep the m prefix that Unity reads.
     */
    static JSONObject ToJson(PayResponse account) {
        JSONObject json = new JSONObject();
        if (account != null) {
            try {
                json.put("mType", account.getType());
                json.put("mUID", account.getUid());
                json.put("mName", account.getName());
                json.put("mToken", account.getToken());
                json.put("mSsoid", account.getSsoid());
                json.put("mPhone", account.getPhone());
                json.put("mEmail", account.getEmail());
                json.put("mChannel", account.getChannel());
                json.put("avatar", account.getAvatar());
            } catch (JSONException e) {
                Logger.error("sdk", e.toString());
            }
        }
        return json;
    }

    /**
     * Keys are read in order, and the first missing one stops filling. Fields after it stay unset,
     * yet the partly filled RoleInfo is still returned.
     */
    static RoleInfo ToRoleInfo(JSONObject param) {
        RoleInfo info=new RoleInfo();
        try {
            info.setServerId(param.getString("serverId"));
            info.setServerName(param.getString("serverName"));
            info.setRoleId(param.getString("roleId"));
            info.setRoleName(param.getString("roleName"));
            info.setRoleLevel(param.getString("roleLevel"));
            info.setRoleBalance(param.getString("roleBalance"));
            info.setVipLevel(param.getString("vipLevel"));
            info.setRoleGender(param.getString("roleGender"));
            info.setRolePower(param.getString("rolePower"));
            info.setProfession(param.getString("profession"));
            info.setProfessionId(param.getString("professionId"));
            info.setPartyId(param.getString("partyId"));
            info.setPartyName(param.getString("partyName"));
            info.setPartyRoleId(param.getString("partyRoleId"));
            info.setPartyRoleName(param.getString("partyRoleName"));
            info.setFriendList(param.getString("friendList"));
            info.setServerArea(param.getString("serverArea"));
            info.setServerGroup(param.getString("serverGroup"));
        } catch (JSONException e) {
            Logger.error("sdk", e.toString());
        }
        return info;
    }

    public static void UserCenter(){
        cloudSender.userCenter();
    }

    /**
     * A null account gives {}.
     */
    static JSONObject ToJson(BindAccountInfo account) {
        JSONObject json = new JSONObject();
        if (account != null) {
            try {
                json.put("userId", account.getUserId());
                json.put("openId", account.getOpenId());
                json.put("thirdPlat", account.getThirdPlat());
                json.put("ctime", account.getCtime());
            } catch (JSONException e) {
                Logger.error("sdk", e.toString());
            }
        }
        return json;
    }

    /**
     * A null array gives [], and each element goes through the single-account ToJson.
     */
    static JSONArray ToJson(BindAccountInfo[] accounts) {
        JSONArray json = new JSONArray();
        if (accounts != null) {
            for (BindAccountInfo info : accounts) {
                json.put(ToJson(info));
            }
        }
        return json;
    }

    /**
     * Unlike the PayResponse and BindAccountInfo overloads, this has no null check, so userInfo
     * must be non-null. bindAccount and thirdPartyUserInfo are nested as an array and an object.
     */
    static JSONObject ToJson(UserInfo userInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", userInfo.getUid());
            json.put("openId", userInfo.getOpenId());
            json.put("userName", userInfo.getUserName());
            json.put("token", userInfo.getToken());
            json.put("age", userInfo.getAge());
            json.put("extra", userInfo.getExtra());
            json.put("accountType", userInfo.getAccountType());
            json.put("isLogin", userInfo.isLogin());
            json.put("age", userInfo.getAge());
            json.put("isGuest", userInfo.isGuest());
            json.put("realAuth", userInfo.getRealAuth());
            json.put("loginTime", userInfo.getLoginTime());
            json.put("expire",userInfo.expireTime);
            json.put("avatar",userInfo.getAvatar());
            json.put("realName",userInfo.getRealName());
            json.put("idCard",userInfo.getIdCard());
            json.put("mobile",userInfo.getMobile());
            json.put("mobileAccount",userInfo.getMobileAccount());
            json.put("deviceId",userInfo.getDeviceId());
            json.put("userName",userInfo.getUserName());
            json.put("extra",userInfo.getExtra());
            json.put("channelUserId",userInfo.getChannelUserId());
            json.put("bindAccount", ToJson(userInfo.getBindAccount()));
            PayResponse payAccount = userInfo.getThirdPartyUserInfo();
            json.put("thirdPartyUserInfo", ToJson(payAccount));
        } catch (JSONException e) {
            Logger.error("sdk", e.toString());
        }
        return json;
    }

    static CloudSender getCloudSender() {
        return cloudSender;
    }

    public static void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // grantResults must have at least one entry. Init runs whether or not the permission was
        // granted.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cloudSender.init();
        } else {
            cloudSender.init();
        }
    }

    static void setRoleInfo(String json) {
        // Bad JSON leaves info null and tp 0. ToRoleInfo handles its own missing keys, so a
        // missing "tp" alone still leaves tp at 0 with the role filled.
        RoleInfo info=null;
        int tp=0;
        try {
            JSONObject param=new JSONObject(json);
            info = ToRoleInfo(param);
            tp=param.getInt("tp");
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        // Stored before the send, so later Pay calls use this role even if it is null.
        last_roleInfo=info;
        cloudSender.setRoleInfo(info,tp);
    }

    public static void taLogin(String accountId){
        cloudSender.taLogin(accountId);
    }

    public static void taLogout(){
        cloudSender.taLogout();
    }

    public static void taUserAdd(String json){
        cloudSender.taUserAdd(ToJSON(json));
    }

    public static void taUserDelete(){
        cloudSender.taUserDelete();
    }

    public static void taUserSet(String json){
        cloudSender.taUserSet(ToJSON(json));
    }

    public static void taUserSetOnce(String json){
        cloudSender.taUserSetOnce(ToJSON(json));
    }

    /**
     * Expects a JSON array of key names. Unlike CancelNotifications, a parse error sends nothing.
     */
    public static void taUserUnSet(String json){
        try {
            JSONArray arr=new JSONArray(json);
            String keys[]=new String[arr.length()];
            for(int i=0,l=arr.length();i<l;++i){
                keys[i]=arr.getString(i);
            }
            cloudSender.taUserUnset(keys);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
    }
}
