/*
 * Declares three void hooks that get the Application, its base Context or the new Configuration
 * directly.
 */
package com.welnevia;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * A channel's application hooks, called by {@link BambooApplication} at the same points of the
 * application's start and on configuration changes.
 */
public interface ApplicationListener {

    void onApplicationCreate(Application application);

    void onApplicationAttachBaseContext(Application app, Context base);

    void onApplicationConfigurationChanged(Configuration newConfig);
}
