/*
 * Owns at most one platform login per assist activity: init creates and starts it, and release
 * tears it down and drops the reference.
 */
package login;

import android.app.Activity;

import com.base.socializelib.interfcace.ILoginListener;

import app.wechat.WeChatLogin;
import j8.BaseSocialLogin;
import o8.ResourceUtil;

/**
 * Starts the login of one platform for an assist activity and releases it when that activity
 * ends. "WEIXIN" is the platform with a login here ({@link WeChatLogin}).
 */
public class LoginHandler {
    private final Activity activity;
    private final String appId;
    private BaseSocialLogin socialLogin;

    public LoginHandler(Activity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
    }

    /** Creates the platform's login and starts it; another platform fails at once. */
    public void init(String platform, ILoginListener listener) {
        if ("WEIXIN".equals(platform)) {
            socialLogin = new WeChatLogin(activity, appId);
            // The platform name is passed on as the login type.
            socialLogin.login(platform, listener);
        } else if (listener != null) {
            // The failure text is the string resource named login_failed, looked up by name in the
            // activity's resources.
            listener.onFailure(platform, activity.getString(ResourceUtil.getStringId(activity, "login_failed")));
        }
    }

    public void release() {
        // Once the login is released and nulled, further calls do nothing.
        if (socialLogin != null) {
            socialLogin.release();
            socialLogin = null;
        }
    }
}
