/*
 * Runs a bilibili SSO authorization through a helper activity. start checks support, stores suBid,
 * appKey and the listener in static fields and launches this activity. Its onCreate sends the
 * authorize intent, and onActivityResult hands the returned code or a failure to the listener.
 * Because the fields are static, a second start before the first result replaces the listener that
 * receives it.
 */
package com.base.socializelib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.base.socializelib.interfcace.ILoginListener;
import com.bilibili.bplus.followingshare.ShareManager;

import o8.ResourceUtil;

public class BiliLoginAssistActivity extends Activity{

    /**
     * Compared in onActivityResult; a result with any other request code is reported as a failure.
     */
    private final int REQUEST_CODE = 1;
    private final String DYNAMIC_ACTION = "tv.danmaku.bili.action.sso.authorize";
    private final String SU_BID_KEY = "target_subid";
    private final String APP_KEY_KEY = "target_appkey";

    private static String suBid;
    private static String appKey;

    private static ILoginListener loginListener;

    private void dynamicLogin(String self_suBid, String self_appKey) {
        Intent intent = new Intent();
        // The intent names no component, so the system resolves the authorize action implicitly.
        intent.setAction(DYNAMIC_ACTION);
        intent.putExtra(SU_BID_KEY, self_suBid);
        intent.putExtra(APP_KEY_KEY, self_appKey);

        startActivityForResult(intent, REQUEST_CODE);
    }

    public static void start(Activity activity, String suBid, String appKey, ILoginListener loginListener) {
        // If unsupported, the listener gets a failure tagged "DYNAMIC" and no activity is
        // launched.
        if (!ShareManager.isDynamicShareSupported(activity)){
            loginListener.onFailure("DYNAMIC",activity.getString(ResourceUtil.getResourceId(activity,"login_sdk_not_install")));
            return;
        }
        BiliLoginAssistActivity.suBid = suBid;
        BiliLoginAssistActivity.appKey = appKey;
        BiliLoginAssistActivity.loginListener = loginListener;
        activity.startActivity(new Intent(activity,BiliLoginAssistActivity.class));
        activity.overridePendingTransition(0, 0); // 防闪屏
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity closes whatever the result, before the listener is called.
        finish();
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            String code = data.getStringExtra("code");
            loginListener.onBiliLoginSuccess(code);
        }else {
            loginListener.onFailure("BILI",getString(ResourceUtil.getResourceId(this,"login_failed")));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the static values that start stored just before launching.
        dynamicLogin(suBid,appKey); // 进去后调起授权
    }
}
