/*
 * Routes the non-confirm answers of the agreement confirm dialog back into GameWindowManager:
 * cancel opens the user agreement, close opens the privacy page, and a message opens its URL. Each
 * one passes true for closePage, so it starts WebViewActivity and keeps the auth-protocol flag.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;

class AgreementCallback implements ConfirmDispatcher.ConfirmCallback {
        final GameWindowManager outer;
        final Activity activity;
        final boolean authProtocol;

        AgreementCallback(GameWindowManager outer, Activity activity, boolean authProtocol) {
            this.outer = outer;
            this.activity = activity;
            this.authProtocol = authProtocol;
        }

        @Override
        public void onCancel() {
            outer.openUserAgreementPage(activity, true, authProtocol);
        }

        @Override
        public void onMessage(String title, String url) {
            outer.openWebPage(activity, url, title, true, authProtocol);
        }

        @Override
        public void onClose() {
            outer.openPrivacyPage(activity, true, authProtocol);
        }
}
