/*
 * Resolves a string resource id to text. It prefers the stored Application, then the current
 * activity, then the previous one if that is valid; with no context at all, it returns an empty
 * string.
 */
package app.pay;

import android.content.Context;

import app.account.ActivityUtils;
import app.account.SdkManager;

public class StringResources {
    public static String getString(int id) {
        Context context = PaymentManager.application;
        if (context == null) {
            ActivityUtils au = SdkManager.getInstance().getModuleManager();
            if (au != null) {
                if (ActivityUtils.isValid(au.getCurrentActivity()))
                    context = au.getCurrentActivity();
                else if (ActivityUtils.isValid(au.getPreviousActivity()))
                    context = au.getPreviousActivity();
            }
        }

        if (context == null)
            return "";
        return context.getString(id);
    }
}
