/*
 * Receives WeChat SDK callbacks: onCreate builds the IWXAPI with the static appId and passes the
 * launching intent to it, onNewIntent passes later intents, and the SDK then calls onReq or onResp
 * on this activity. onResp sends login and share responses to parsers that map error codes to
 * status numbers, broadcast them inside the app's own package, and then close the activity.
 * setmAppId has to run before onCreate for its value to reach createWXAPI and registerApp.
 */
package com.base.socializelib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 *  封装了微信SDK的回调entryActivity.基于broadcast广播方式与调用方共享消息数据。
 */

public abstract class BaseWXLoginEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "BSocialize.wx.entryAct";
    private IWXAPI mIWXAPI;
    /**
     * Static, so one value is shared by every instance; only initWXApi reads it.
     */
    private static String mAppId = null; // JAVA-Application中可动态设置appId

    public static void setmAppId(String mAppId){BaseWXLoginEntryActivity.mAppId = mAppId;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts with a null mIWXAPI, so every creation builds the api and
        // handles its launching intent.
        if(mIWXAPI == null){
            initWXApi();
            Log.d(TAG,"wxApi init");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG,"onNewIntent");
        // Replaces the stored intent so that later getIntent calls return this one and not the
        // intent that first started the activity.
        setIntent(intent);
        if(mIWXAPI != null){
            mIWXAPI.handleIntent(intent,this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG,"onReq");
        // Requests coming from WeChat are not handled; the activity just closes.
        this.finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG,"onResp");
        // Type 1 is a login response and type 2 is a share response; any other type sends no
        // broadcast but still finishes.
        if (baseResp.getType() == 1){
            //登录回调
            parseLoginResult(baseResp);
        }else if (baseResp.getType() == 2){
            //分享回调
            parseShareResult(baseResp);
        }
        this.finish();
    }

    private void initWXApi(){
        mIWXAPI = WXAPIFactory.createWXAPI(this, mAppId,true);
        // The app is registered only when WeChat is installed; the intent is handled either way.
        if (mIWXAPI.isWXAppInstalled())
            mIWXAPI.registerApp(mAppId);
        // A failure here is logged instead of crashing onCreate; no result is broadcast in that
        // case.
        try {
            mIWXAPI.handleIntent(getIntent(), this);
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "handle intent fail：" + e.getMessage());
        }
    }

    /**
     * 登录请求回调处理逻辑
     */
    private void parseLoginResult(BaseResp baseResp){
        // OK sends 200 with the auth code, and cancel or deny sends 202 with no data; any other
        // error code broadcasts nothing.
        switch (baseResp.errCode){
            case BaseResp.ErrCode.ERR_OK:
                // 登录ok
                String code = ((SendAuth.Resp) baseResp).code;
                sendResult(200, code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 用户取消或拒绝授权
                sendResult(202, null);
                break;
        }
    }

    /**
     * 分享请求回调处理逻辑
     */
    private void parseShareResult(BaseResp baseResp) {
        // Share results map OK to 200, cancel to 201 and send failure to 202 with errStr; other
        // codes broadcast nothing.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.d(TAG,"parse resp: success");
                sendResult(200, null);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.d(TAG,"parse resp: cancel");
                sendResult(201,null);
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                Log.d(TAG,"parse resp: fail");
                sendResult(202, baseResp.errStr);
                break;
        }
    }

    /**
     * 给调用方 发送消息
     */
    private void sendResult(int resultCode, String resultData){
        Intent intent = new Intent("com.base.login.wechat.result");
        // Limits delivery to receivers in this app's package that listen for this action; they
        // read status_code and status_msg.
        intent.setPackage(getPackageName());
        intent.putExtra("status_code",resultCode);
        intent.putExtra("status_msg",resultData);
        sendBroadcast(intent);
    }

}
