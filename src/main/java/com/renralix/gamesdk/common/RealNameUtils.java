/*
 * Turns real-name results into stored preferences and UserInfo flags, and reports an age bracket
 * to analytics. The two save paths write through PrefsStore and then report, while
 * applyRealAuthFromJson only updates the given UserInfo in memory.
 */
package com.renralix.gamesdk.common;

import com.welnevia.BambooAnalytics;

import app.cps.JsonHelper;
import log.Logger;
import model.UserInfo;

import org.json.JSONObject;

public final class RealNameUtils {
    /**
     * An age below 0 means unknown and is reported as -1. Otherwise, under 18 reports 0 and 18 or
     * over reports 1; for example, age 16 gives 0. Failures are only logged.
     */
    private static void reportRealNameType(int age) {
        try {
            int realNameType = -1;
            if (age >= 0) {
                realNameType = age < 18 ? 0 : 1;
            }
            JSONObject properties = new JSONObject();
            properties.put("realname_type", realNameType);
            BambooAnalytics.get().userSet(properties);
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }

    public static void saveRealNameResult(String jsonResult) {
        JsonHelper json = new JsonHelper(jsonResult);
        int age = json.getObject("data").getInt("age", -1);
        // real_auth is set to true even when no age came back, and the stored age is then left as
        // it was.
        if (age >= 0) {
            PrefsStore.putInt("user_age", age);
        }
        PrefsStore.putBoolean("real_auth", true);
        reportRealNameType(age);
    }

    public static void restoreRealNameState() {
        String userInfoStr = PrefsStore.getString("user_info", "");
        JsonHelper json = new JsonHelper(userInfoStr);
        JsonHelper data = json.getObject("data");
        int age = data.getInt("age", -1);
        if (age >= 0) {
            PrefsStore.putInt("user_age", age);
        }
        // real_auth changes only when the stored user info carries realauth: 1 sets it true, and
        // any other value sets it false.
        if (data.hasKey("realauth")) {
            PrefsStore.putBoolean("real_auth", 1 == data.getInt("realauth", 0));
        }
        reportRealNameType(age);
    }

    public static boolean syncAndCheckRealAuth(UserInfo userInfo, String jsonResult) {
        applyRealAuthFromJson(userInfo, jsonResult);
        return userInfo != null && !userInfo.isInvalid();
    }

    public static void applyRealAuthFromJson(UserInfo userInfo, String jsonResult) {
        if (userInfo == null || userInfo.isInvalid()) {
            return;
        }
        JsonHelper data = new JsonHelper(jsonResult).getObject("data");
        // The integer realauth key takes precedence, and isRealAuth is read only when realauth is
        // absent. When neither key exists, the flag is left unchanged.
        if (data.hasKey("realauth")) {
            userInfo.setRealAuth(1 == data.getInt("realauth", 0));
            return;
        }
        if (data.hasKey("isRealAuth")) {
            userInfo.setRealAuth(data.getBoolean("isRealAuth", false));
        }
    }
}
