/*
 * Sends the logged-in user's id and token to the WelneVia binding-info query after a completed
 * login. The server's answer or failure is fed back to WelneVia together with that same id and
 * token.
 */
package com.renralix.gamesdk.account;

import android.text.TextUtils;

import com.welnevia.WelneVia;
import com.renralix.gamesdk.net.AccountApi;

import http.ResponseCallback;

import log.Logger;

import model.UserInfo;

import app.account.AppConfig;

final class BindingInfoQuerier {

    /**
     * Runs only for the "renralix_gf" and "renralix_taptap" channels. Every skip below resets the
     * binding query user to (0, "") before returning.
     */
    static void queryBindingInfo(final UserInfo userInfo) {
        final String currentChannel = AppConfig.getInstance().getChannel();
        if (!"renralix_gf".equals(currentChannel)
                && !"renralix_taptap".equals(currentChannel)) {
            return;
        }
        if (userInfo == null || TextUtils.isEmpty(userInfo.getToken())) {
            WelneVia.getInstance().setBindingQueryUser(0, "");
            Logger.warn("BindingInfoQuery", "skip query: Renralix login snapshot is incomplete");
            return;
        }
        final int renralixId;
        try {
            // Integer.parseInt rejects null, empty and non-numeric ids with NumberFormatException,
            // so such ids are skipped just like non-positive ones.
            renralixId = Integer.parseInt(userInfo.getUserId());
        } catch (NumberFormatException e) {
            WelneVia.getInstance().setBindingQueryUser(0, "");
            Logger.warn("BindingInfoQuery", "skip query: invalid Renralix user id");
            return;
        }
        if (renralixId <= 0) {
            WelneVia.getInstance().setBindingQueryUser(0, "");
            Logger.warn("BindingInfoQuery", "skip query: invalid Renralix user id");
            return;
        }
        final String token = userInfo.getToken();
        // The user is registered with WelneVia before the request, and every result below carries
        // the same id and token.
        WelneVia.getInstance().setBindingQueryUser(renralixId, token);
        try {
            AccountApi.listThirdPartyBindings(renralixId, token, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    WelneVia.getInstance().onBindingInfoLoaded(renralixId, token, response);
                }

                @Override
                public void onFail(int code, String msg) {
                    WelneVia.getInstance().onBindingInfoFailed(renralixId, token, code);
                }
            });
        } catch (Exception e) {
            Logger.error("BindingInfoQuery", "query start failed: " + e.getClass().getSimpleName());
            WelneVia.getInstance().onBindingInfoFailed(renralixId, token, -1);
        }
    }
}
