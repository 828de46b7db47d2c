/*
 * Acts as the single entry point that initializes the SDK once and forwards lifecycle,
 * activity-result, permission and back-key events to one ActivityUtils instance. init stores the
 * application context, then sets up the device id, loads AppConfig, registers the network
 * callback, hands the Application to the module manager and initializes DeviceIdProvider.
 * initApplication separately applies AppConfig's log settings to Logger, so it sees parsed values
 * only after AppConfig.init has run. A main-thread Handler is created with the first instance and
 * shared statically.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.cps.NetworkMonitor;
import app.util2.DeviceId;
import log.Logger;
import model.DeviceIdProvider;
import model.UserInfo;

public class SdkManager {

    @SuppressLint("StaticFieldLeak")
    private static SdkManager instance;
    /**
     * Null until the first getInstance call, because only the constructor assigns it.
     */
    private static Handler mainHandler;

    private UserInfo sdkCallback;
    private boolean initialized = false;
    private final ActivityUtils moduleManager = new ActivityUtils();
    private Context appContext;

    public static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    private SdkManager() {
        SdkManager.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void release() {
        DeviceIdProvider.release();
    }

    public ActivityUtils getModuleManager() {
        return moduleManager;
    }

    public Context getContext() {
        return appContext;
    }
    public String getSdkVersion() {
        return DeviceIdProvider.getVersion();
    }

    /**
     * The flag is set before any work, so if a step throws, init still counts as done and later
     * calls return early.
     */
    public void init(Context context) {

        Logger.info("Common","INIT Version:1.0.151 " + initialized);

        if (initialized) return;
        initialized = true;

        // Prefers the application context, so the singleton does not keep an Activity alive; falls
        // back to the given context when it has none.
        if (context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }

        Logger.info("Common","init");
        DeviceId.init(appContext);
        // AppConfig is loaded here, but its log settings reach Logger only through
        // initApplication.
        AppConfig.getInstance().init(appContext);
        NetworkMonitor.registerCallback(context);

        // Finds the Application from the context itself or from its application context; if
        // neither is one, the module manager is not initialized here.
        if (context instanceof Application) {
            moduleManager.initApplication((Application) context);
        } else {
            Context appContext = context.getApplicationContext();
            if (appContext != null && appContext instanceof Application) {
                moduleManager.initApplication((Application) appContext);
            }
        }
        DeviceIdProvider.initialize();
    }
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        moduleManager.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Replaces appContext with the application and applies AppConfig's desensitize flag and log
     * level to Logger; before AppConfig.init these are the defaults true and 0. It also calls
     * moduleManager.initApplication, so using both this and init calls that twice.
     */
    public void initApplication(Application application) {
        this.appContext = application;
        Logger.setMaskSensitive(AppConfig.getInstance().isLogDesensitize());
        Logger.setLevel(AppConfig.getInstance().getLogLevel());
        moduleManager.initApplication(application);
    }

    public void onResume() {
        moduleManager.onResume();
    }

    public void onNewIntent(Activity activity, Intent intent) {
        moduleManager.onNewIntent(activity, intent);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        moduleManager.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void setDebugMode(boolean debug) {
        moduleManager.setDebugMode(debug);
    }

    public void registerListener(BackKeyListener listener) {
        moduleManager.registerListener(listener);
    }

    public void setSdkCallback(UserInfo loginCallback) {
        this.sdkCallback = loginCallback;
    }

    public void unregisterListener(BackKeyListener listener) {
        moduleManager.unregisterListener(listener);
    }
}
