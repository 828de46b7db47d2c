/*
 * isSupported finds the current Application by calling
 * android.app.ActivityThread.currentApplication through reflection. It caches the Method in
 * va$Currentapplication on first use and returns false if that lookup fails or yields null. With a
 * context, both methods hand off to the library object returned by com.alipay.sdk.m.n0.f.a();
 * getOaid passes it the application context and that object's b field.
 */
package app.identity;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class OpenIdHelper {
    public static Method va$Currentapplication;

    public static final boolean isSupported() {
        Context initContext = null;
        try {
            if (va$Currentapplication == null) {
                Class activityThreadClass = Class
                        .forName("android.app.ActivityThread");
                va$Currentapplication = activityThreadClass.getMethod("currentApplication");
                va$Currentapplication.setAccessible(true);
            }
            Object initcontext = va$Currentapplication.invoke(null);
            initContext = (Context) initcontext;
        } catch (Exception e) {
            Log.e("OpenIdHelper", "ActivityThread:currentApplication --> " + e.toString());
        }
        if (initContext == null) {
            return false;
        }
        com.alipay.sdk.m.n0.f openIdSdk = com.alipay.sdk.m.n0.f.a();
        return openIdSdk.a(initContext, false);
    }

    public static String getOaid(Context context) {
        com.alipay.sdk.m.n0.f openIdSdk = com.alipay.sdk.m.n0.f.a();
        String oaid = openIdSdk.a(context.getApplicationContext(),
                openIdSdk.b);
        return oaid;
    }
}
