/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.taptap.sdk.kit.internal.TapLogger;
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent;
import com.taptap.sdk.startup.task.InitializeTask;
import com.taptap.sdk.startup.task.Task;

import java.util.List;

/**
 * SDK entry: keeps the options, registers the SDK services and runs the startup tasks of the
 * modules present.
 */
public final class TapTapSdk {
    /**
     * Startup task factories of the modules that this project carries; one that is not in the build
     * is skipped.
     */
    private static final String[] TASK_FACTORIES = {
            "com.taptap.sdk.initialize.Sdk_tap_share_TaskFactory",
    };

    private static volatile TapTapSdkOptions options;
    private static volatile boolean initialized;

    private TapTapSdk() {
    }

    /**
     * Initializes the SDK; a later call replaces the options. Throws on a blank client id or token,
     * or when a startup task fails; the SDK then stays uninitialized.
     */
    public static synchronized void init(Context context, TapTapSdkOptions sdkOptions)
            throws Exception {
        if (context == null || sdkOptions == null || TextUtils.isEmpty(sdkOptions.clientId)
                || TextUtils.isEmpty(sdkOptions.clientToken)) {
            throw new IllegalArgumentException(
                    "TapTap SDK needs a context, a client id and a client token");
        }
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        options = sdkOptions;
        TapLogger.setEnabled(sdkOptions.enableLog);
        // Loading the component registers the SDK services.
        ServiceManagerComponent component = ServiceManagerComponent.INSTANCE;
        for (String factoryName : TASK_FACTORIES) {
            runTasks(factoryName, appContext, sdkOptions);
        }
        initialized = true;
        TapLogger.logi("TapTapSdk", "init: region=" + sdkOptions.region);
    }

    @SuppressWarnings("unchecked")
    private static void runTasks(String factoryName, Context context, TapTapSdkOptions sdkOptions)
            throws Exception {
        Class<?> factoryClass;
        try {
            factoryClass = Class.forName(factoryName);
        } catch (ClassNotFoundException e) {
            return;
        }
        Object factory = factoryClass.getDeclaredConstructor().newInstance();
        List<Task> tasks = (List<Task>) factoryClass.getMethod("create").invoke(factory);
        for (Task task : tasks) {
            InitializeTask instance = task.taskClass.getDeclaredConstructor().newInstance();
            instance.execute(context, sdkOptions);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The options of the last successful init, or null. */
    public static TapTapSdkOptions getOptions() {
        return initialized ? options : null;
    }
}
