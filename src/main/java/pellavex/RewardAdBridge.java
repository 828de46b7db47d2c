/*
 * Routes JSON commands to a reward-ad SDK and reports each outcome back as a JSON event.
 * handleAction reads the action field: "init" creates a RewardAd implementation by reflection,
 * stores it in the shared static rewardAd and initialises it, while "load" and "show" forward to
 * that instance. Because load and show only check rewardAd for null, "init" has to run first;
 * without it they answer with a failed event. Every result travels through sendEvent to WelneVia's
 * extends listener under the key reward_ad.
 */
package pellavex;

import android.app.Activity;
import android.content.Context;

import com.welnevia.rewardad.RewardAd;

import app.cps.JsonHelper;

import org.json.JSONObject;

import app.account.AppConfig;
import app.account.ResultCallback;

import com.welnevia.WelneVia;

import log.Logger;

import callback.EventSink;

public class RewardAdBridge {

    /**
     * Shared by all calls; it stays null until createRewardAd succeeds, and each successful "init"
     * replaces it.
     */
    static RewardAd rewardAd;

    /**
     * Used by the SDK callbacks; it forwards unchanged to sendEvent, the same path the
     * null-instance guards call directly.
     */
    static void dispatchEvent(String action, String state, JsonHelper params) {
        sendEvent(action , state , params);
    }

    private static void createRewardAd() {
        try {
            // Overseas builds use ChannelRewardAd and skip the channel checks.
            if (AppConfig.getInstance().isOverseas()) {
                Class<?> aClass = Class.forName("com.welnevia.rewardad.ChannelRewardAd");
                rewardAd = (RewardAd) aClass.newInstance();
                return;
            }

            Class<?> aClass;
            String sdkChannel = AppConfig.getInstance().getSdkChannel();
            // The checks run in this order and the first substring match wins, so a channel name
            // containing both vivo and oppo picks the vivo class; any other channel falls back to
            // the GroMore class.
            if (sdkChannel.contains("xiaomi")) {
                aClass = Class.forName("com.welnevia.xiaomi.XiaomiRewardAd");
            } else if (sdkChannel.contains("vivo")) {
                aClass = Class.forName("com.welnevia.vivo.VivoRewardAd");
            } else if (sdkChannel.contains("huawei")) {
                aClass = Class.forName("com.welnevia.huawei.HuaweiRewardAd");
            } else if (sdkChannel.contains("tencent")) {
                aClass = Class.forName("com.welnevia.tencent.TencentRewardAd");
            } else if (sdkChannel.contains("oppo")) {
                aClass = Class.forName("com.welnevia.oppo.OppoRewardAd");
            } else {
                aClass = Class.forName("com.lorritix.gromore.GroMoreAdvert");
            }
            rewardAd = (RewardAd) aClass.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // A missing or unusable class is only logged and leaves rewardAd unchanged, so if it
            // is still null, initSdk then reports the failure.
            Logger.logUnhandled(e);
        }
    }

    public static void handleAction(Activity activity, String json) {
        JsonHelper params = new JsonHelper(json);
        String action = params.getString("action");
        // Actions other than these three are ignored, and no event is sent.
        switch (action) {
            case "init":
                createRewardAd();
                initSdk(activity, params.getString("app_id"));
                break;
            case "load":
                // 2 is passed to getInt as the fallback when the JSON has no orientation.
                loadAd(activity, params.getInt("orientation", 2), params.getString("ad_id"), params.getString("extra"));
                break;
            case "show":
                showAd(activity);
                break;
        }
    }

    private static void initSdk(Context context, String appId) {
        // Without an SDK instance the caller still receives an init failed event, carrying code -1
        // and a fixed message.
        if(rewardAd == null){
            JsonHelper JsonHelper = new JsonHelper();
            JsonHelper.putInt("code" , -1);
            JsonHelper.putString("msg" , "请确认依赖了正确的SDK");
            sendEvent("init" , "failed" , JsonHelper);
            return;
        }
        rewardAd.init(context, appId, new ResultCallback<Void>() {
            @Override
            public void onError(int code, String msg) {
                JsonHelper JsonHelper = new JsonHelper();
                JsonHelper.putInt("code" , code);
                JsonHelper.putString("msg" , msg);
                dispatchEvent("init" , "failed" , JsonHelper);
            }

            @Override
            public void onSuccess(Void aVoid) {
                dispatchEvent("init" , "success" , null);
            }
        });
    }

    private static void loadAd(Context context, int orientation, String adId, String extra) {
        // Same guard as initSdk, reported under the load action.
        if(rewardAd == null){
            JsonHelper JsonHelper = new JsonHelper();
            JsonHelper.putInt("code" , -1);
            JsonHelper.putString("msg" , "请确认依赖了正确的SDK");
            sendEvent("load" , "failed" , JsonHelper);
            return;
        }
        rewardAd.load(context, orientation, adId, extra, new ResultCallback<Void>() {
            @Override
            public void onError(int code, String msg) {
                JsonHelper JsonHelper = new JsonHelper();
                JsonHelper.putInt("code" , code);
                JsonHelper.putString("msg" , msg);
                dispatchEvent("load" , "failed" , JsonHelper);
            }

            @Override
            public void onSuccess(Void aVoid) {
                dispatchEvent("load" , "success" , null);
            }
        });
    }

    /**
     * The event is dropped when no listener is registered. With no params, the payload is built by
     * string concatenation and holds only action and stated. Otherwise a data object is added, and
     * any JSON failure is logged and loses the event.
     */
    private static void sendEvent(String action, String stated, JsonHelper params) {
        EventSink sink = WelneVia.getInstance().getExtendsListener();
        if (sink == null) {
            return;
        }
        if(params == null){
            sink.onSuccess("reward_ad" , "{\"action\":\"" + action + "\",\"stated\":\"" + stated + "\"}");
        }else{
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", action);
                jsonObject.put("stated", stated);
                jsonObject.put("data", params.getJsonObject());
                sink.onSuccess("reward_ad" , jsonObject.toString());
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
    }

    private static void showAd(Activity activity) {
        // Same guard as the other commands, reported under the show action.
        if(rewardAd == null){
            JsonHelper JsonHelper = new JsonHelper();
            JsonHelper.putInt("code" , -1);
            JsonHelper.putString("msg" , "请确认依赖了正确的SDK");
            sendEvent("show" , "failed" , JsonHelper);
            return;
        }
        // Showing reports "success", the reward "reward", closing "close" and an error "failed"
        // with its code and message.
        rewardAd.show(activity, new RewardAddListener() {
            @Override
            public void onShow() {
                dispatchEvent("show" , "success" , null);
            }

            @Override
            public void onReward() {
                dispatchEvent("show" , "reward" , null);
            }

            @Override
            public void onClose() {
                dispatchEvent("show" , "close" , null);
            }

            @Override
            public void onError(int code, String msg) {
                JsonHelper JsonHelper = new JsonHelper();
                JsonHelper.putInt("code" , code);
                JsonHelper.putString("msg" , msg);
                dispatchEvent("show" , "failed" , JsonHelper);
            }
        });
    }

}
