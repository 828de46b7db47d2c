/*
 * Runs a WeChat authorization login for an Activity through the WeChat OpenSDK. The constructor
 * stores the app id and calls createApi, which creates the IWXAPI instance. login checks whether
 * the app is installed and posts an auth request. release detaches that same api field. Failures
 * go to the base class listener under the platform name "WEIXIN".
 */
package app.wechat;

import android.app.Activity;

import com.base.socializelib.data.SocializeData;
import com.base.socializelib.interfcace.ILoginListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import j8.BaseSocialLogin;
import o8.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

public class WeChatLogin extends BaseSocialLogin {
    private IWXAPI api;
    private String appId;

    public WeChatLogin(Activity activity, String appId) {
        super(activity, appId);
        this.appId = appId;
        createApi();
    }

    @Override
    public String getPlatformName() {
        return "WEIXIN";
    }

    @Override
    public void login(String type, ILoginListener listener) {
        super.login(type, listener);
        // The failure text is looked up by resource name through ResourceUtil, so it follows the
        // app's localized strings.
        if (api.isWXAppInstalled() == false) {
            String message = getActivity().getString(ResourceUtil.getStringId(getActivity(), "login_sdk_not_install"));
            if (getListener() != null) {
                getListener().onFailure("WEIXIN", message);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                // 授权微信
                final SendAuth.Req req = new SendAuth.Req();
                // The scope asks for user-info authorization, and the fixed state string tags the
                // response as coming from this login.
                req.scope = "snsapi_userinfo";
                req.state = "socialize_wx_login";
                boolean ret = api.sendReq(req);

                // If sendReq returns false, a failure with an empty message is reported; otherwise
                // a page-view tracking event is recorded.
                if (ret == false && getListener() != null) {
                    getListener().onFailure(getPlatformName(), "");
                } else {
                    Map map = new HashMap();
                    map.put("type", "openWechat");
                    SocializeData.trackData("pageView", "share_custom", "share", map);
                }
            }
        });
    }

    @Override
    public void release() {
        super.release();
        if (api != null) {
            api.detach();
        }
    }

    /**
     * The api is created only once. It is registered only when the app is installed, and any
     * exception is reported as an invalid-parameter failure.
     */
    public void createApi() {
        if (api == null) {
            try {
                api = WXAPIFactory.createWXAPI(getActivity(), appId, true);
                if (api.isWXAppInstalled()) {
                    api.registerApp(appId);
                }
            } catch (Exception e) {
                if (getListener() != null) {
                    String message = getActivity().getString(ResourceUtil.getStringId(getActivity(), "share_sdk_invalidParam"));
                    getListener().onFailure("WEIXIN", message);
                }
            }
        }
    }
}
