/*
 * Bridges a WEIXIN login to a listener: start stores the listener and app id in static fields and
 * opens this activity with no transition animation, and onCreate then creates a LoginHandler and
 * listens for a result broadcast. A broadcast with status 200 passes its message to
 * onWeChatLoginSuccess, while 201 or 202 report failure. If the user comes back to this page
 * before any broadcast arrives, the page closes and failure is reported after a delay. start must
 * run before the activity is created, because onCreate reads the static fields.
 */
package com.base.socializelib.ui.wx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.base.socializelib.interfcace.ILoginListener;
import com.base.socializelib.ui.BaseWXLoginEntryActivity;

import login.LoginHandler;

import o8.ResourceUtil;

/**
 * 接收微信登录结果广播, 并回调给登录监听
 */
public class WxLoginAssistActivity extends Activity {
    LoginHandler loginHandler;
    public static final String ACTION_RESULT = "com.base.login.wechat.result";
    public static final String BUNDLE_STATUS_CODE = "status_code";
    public static final String BUNDLE_STATUS_MSG = "status_msg";
    /**
     * Set once a result broadcast arrives, so that a later onResume does not also report failure.
     */
    protected boolean mHasGetResult = false;
    /**
     * True only on a fresh creation, letting the first onResume after onCreate pass without being
     * treated as a return from the login page.
     */
    private boolean mIsFirstIntent;
    /**
     * Static, so each start call replaces the listener and app id that the next instance uses.
     */
    private static ILoginListener loginListener;
    private static String appId ;

    public static void start(Activity activity, String appId, ILoginListener loginListener) {
        WxLoginAssistActivity.loginListener = loginListener;
        WxLoginAssistActivity.appId = appId;
        BaseWXLoginEntryActivity.setmAppId(appId);
        activity.startActivity(new Intent(activity, WxLoginAssistActivity.class));
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            IntentFilter intentFilter = new IntentFilter(ACTION_RESULT);
            // The receiver is not exported, so only broadcasts sent from this app reach it. Below
            // API 33 ContextCompat guards it with the app's own signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mResultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this, mResultReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The handler gets the listener passed to start and is released in onDestroy.
        loginHandler = new LoginHandler(this, appId);
        loginHandler.init("WEIXIN", loginListener);
        if (null == savedInstanceState) {
            mIsFirstIntent = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginHandler.release();
        try {
            // Wrapped because unregisterReceiver throws IllegalArgumentException when the receiver
            // was never registered, for example if registration above failed.
            unregisterReceiver(mResultReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsFirstIntent) {
            mIsFirstIntent = false;
            return;
        }
        /**
         * 已收到登录结果时不再回调失败
         */

        if (mHasGetResult) {
            return;
        }
        /**
         * 返回本页时仍未收到结果, 关闭页面并在1.5秒后回调登录失败
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loginListener.onFailure("WEIXIN", getString(ResourceUtil.getStringIdentifier(WxLoginAssistActivity.this,"login_failed")));
            }
        }, 1500);

        finish();
    }

    private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (null == intent) {
                return;
            }

            // The flag keeps a later onResume from reporting failure on top of this result.
            mHasGetResult = true;
            finish();

            // A missing status extra reads as -1, which matches no branch below, so no callback
            // fires; on success the message extra carries the login code.
            int statusCode = intent.getIntExtra(BUNDLE_STATUS_CODE, -1);
            String code = intent.getStringExtra(BUNDLE_STATUS_MSG);

            // 微信登陆成功
            if (statusCode == 200) {
                loginListener.onWeChatLoginSuccess(code);
            }
            // 微信登陆失败
            else if (statusCode == 202) {
                loginListener.onFailure("WEIXIN", getString(ResourceUtil.getStringIdentifier(WxLoginAssistActivity.this,"login_failed")));
            }
            // 微信登陆失败
            else if (statusCode == 201) {
                loginListener.onFailure("WEIXIN", getString(ResourceUtil.getStringIdentifier(WxLoginAssistActivity.this,"login_failed")));
            }
        }
    };
}
