/*
 * Abstract base for a named web module: subclasses supply a name and creation logic, and may
 * override the activity-binding and back-press hooks.
 */
package app.web;

import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.web.WebData;

public abstract class WebModule {
    public Context context;
    public WebData config;

    public void onActivityBind(com.sina.weibo.sdk.web.a activityBridge) {
    }

    public boolean handlesBackPress() {
        return false;
    }

    public abstract String getName();

    public abstract void onCreate(Bundle bundle);

    public interface Callback {
    }
}
