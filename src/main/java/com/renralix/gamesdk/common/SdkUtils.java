/*
 * Small shared helpers: dp-to-pixel conversion, string lookup through a static application
 * context, a channel filter based on AppConfig's source channel, and parsing of stored user-info
 * JSON into a UserInfo.
 */
package com.renralix.gamesdk.common;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.account.AppConfig;
import com.renralix.gamesdk.anti.AddictionChecker;
import log.Logger;
import model.BindAccountInfo;
import model.UserInfo;

import org.json.JSONObject;

public class SdkUtils {
    /**
     * Must be assigned before getStringById is called, because that method uses it without a null
     * check.
     */
    public static Context appContext;
    public static int dpToPx(int dp) {
        // Uses the system display density and rounds to the nearest pixel; for example, 10 dp at
        // density 2.75 gives (int)(27.5 + 0.5) = 28.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static String getStringById(int id) {
        return appContext.getResources().getString(id);
    }

    public static boolean isBlockedChannel(String channel) {
        String sourceChannel = AppConfig.getInstance().getSourceChannel();
        // Each of the two named channels is blocked unless the source channel contains its
        // matching lowercase marker. Any other channel is never blocked.
        boolean blockKuaiBao = "HaoYouKuaiBao".equals(channel) && !sourceChannel.contains("kuaibao");
        boolean blockTapTap = "Taptap".equals(channel) && !sourceChannel.contains("taptap");
        return blockKuaiBao || blockTapTap;
    }

    /**
     * Always returns a UserInfo. If the JSON or its data object is missing, the object keeps its
     * defaults, and missing fields become empty strings, 0 or false.
     */
    public static UserInfo parseUserInfo(String userInfoJson) {
        UserInfo userInfo = new UserInfo();
        try {
            JSONObject json = new JSONObject(userInfoJson);
            JSONObject info = json.optJSONObject("data");
            if (info != null) {
                userInfo.setOpenId(info.optString("open_id"));
                userInfo.setRealName(info.optString("realname"));
                userInfo.setAge(info.optInt("age"));
                userInfo.setAvatar(info.optString("avatar"));
                userInfo.setDeviceId(info.optString("device_id"));
                userInfo.setMobile(info.optString("mobile"));
                userInfo.setToken(info.optString("token"));
                // When expire is absent, the existing expireTime is kept.
                userInfo.expireTime = info.optLong("expire", userInfo.expireTime);
                userInfo.setUserId(info.optString("user_id"));
                userInfo.setUsername(info.optString("username"));
                userInfo.setRealAuth(info.optInt("realauth") == 1);
                userInfo.setLoggedIn(info.optBoolean("is_login"));
                userInfo.setLoginTime(info.optInt("login_time"));
                userInfo.setMobileAccount(info.optString("mobileAccount"));
                userInfo.setVisitor(info.optBoolean("isVistor"));
                // A non-numeric userId throws here. The catch then returns the partly filled
                // object, skipping the username fallback and applyMockAge.
                if (!TextUtils.isEmpty(userInfo.getMobile())) {
                    userInfo.setBindAccounts(new BindAccountInfo[]{new BindAccountInfo(Integer.parseInt(userInfo.getUserId()), userInfo.getAccessToken(), "Phone", userInfo.getAvatar())});
                }
                if (TextUtils.isEmpty(userInfo.getUsername())) {
                    if (userInfo.isVisitor()) {
                        userInfo.setUsername(userInfo.getUserId());
                    } else if (!TextUtils.isEmpty(userInfo.getMobile())) {
                        // Characters at positions 3 to 5 become a single '*', so "abcdefghijk"
                        // becomes "abc*ghijk". A mobile shorter than three characters throws and
                        // is caught below.
                        StringBuilder sb = new StringBuilder(userInfo.getMobile());
                        sb.replace(3, 6, "*");
                        userInfo.setUsername(sb.toString());
                    }
                }
                AddictionChecker.applyMockAge(userInfo);
            }
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
        return userInfo;
    }

}
