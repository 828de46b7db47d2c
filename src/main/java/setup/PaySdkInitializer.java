/*
 * Registers the app with the WeChat SDK once per configured app id, through a lazily created
 * singleton. getInstance builds the instance, and init reads wxAppId from the app config and skips
 * a blank or already registered id. init records the id only after registerApp returns, so a call
 * that threw is tried again the next time.
 */
package setup;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.account.AppConfig;

import log.Logger;

/**
 * Prepares the third-party pay SDKs when the pay module starts. Alipay needs no setup; WeChat gets
 * the app registered under the configured wx_app_id.
 */
public final class PaySdkInitializer {
    private static final String TAG = "PaySdkInitializer";
    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PaySdkInitializer instance;

    /**
     * The app id WeChat was last registered with; null until a registration has run.
     */
    private String registeredWxAppId;

    private PaySdkInitializer() {
    }

    public static PaySdkInitializer getInstance() {
        // The outer check avoids taking the lock once the instance exists; the inner one stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (PaySdkInitializer.class) {
                if (instance == null) {
                    instance = new PaySdkInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the app with WeChat. Without a configured app id nothing is registered, and a
     * repeated call with the same id does nothing.
     */
    public synchronized void init(Context context) {
        // The method is synchronized, so two concurrent calls cannot both register the same id.
        String wxAppId = AppConfig.getInstance().wxAppId;
        if (TextUtils.isEmpty(wxAppId)) {
            Logger.info(TAG, "init: no wx_app_id configured, WeChat pay not registered");
            return;
        }
        if (wxAppId.equals(registeredWxAppId)) {
            return;
        }
        try {
            // The application context is passed, so no Activity is handed to the SDK.
            IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), wxAppId, true);
            boolean registered = api.registerApp(wxAppId);
            // Recorded even when registerApp returns false, so the same id is not registered
            // again; only an exception leaves the id unrecorded.
            registeredWxAppId = wxAppId;
            Logger.info(TAG, "init: WeChat registerApp=" + registered);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "init: WeChat registration failed", e);
        }
    }
}
