/*
 * Runs the renralix channel against a GameServerStub on port 18765. After the agreement is
 * accepted and initSdk has picked ChannelSDK as the bridge, a pay call without a user fails
 * through the payment listener, and a login with a cached account succeeds. Both listeners write
 * short strings to one events list, which waitFor polls. The server is stopped in finally so a
 * failed assert does not leave the port bound, and tearDown restores the channel for later tests.
 */
package com.welnevia.renralix;

import static com.renralix.gamesdk.AutoLoginTest.adultAccount;
import static com.renralix.gamesdk.AutoLoginTest.field;
import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import callback.LoginCallback;
import com.mibelix.game.UnityHostTest;
import com.renralix.gamesdk.AutoLoginTest;
import com.welnevia.BambooApplication;
import com.welnevia.BambooCore;
import com.welnevia.WelneVia;
import listener.PayCallback;
import model.OrderInfo;
import model.RoleInfo;
import model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.GameServerStub;

/** The "renralix" channel: pay before login is refused; login runs the Renralix login and records it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BambooApplication.class)
public class ChannelLoginPayTest {

    @After
    public void tearDown() throws Exception {
        UnityHostTest.restoreChannel();
    }

    @Test
    public void payNeedsLoginThenLoginIsRecorded() throws Exception {
        UnityHostTest.freshChannelSdk();
        // Started before init so that every request made during the test finds a server.
        GameServerStub server = GameServerStub.start(18765);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            List<String> events = new ArrayList<>();
            BambooCore core = BambooCore.getInstance();
            // The agreement comes first (a splash accepts it), then init.
            UnityHostTest.acceptInSplash();
            core.initSdk(activity);
            // The condition is never true, so this call depends on waitFor's own limit to let
            // init's background work run before the bridge is checked.
            waitFor(() -> false);
            // The bridge field shows which channel implementation init chose.
            assertTrue(core.bridge instanceof ChannelSDK);
            WelneVia.getInstance().setPaymentListener(new PayCallback() {
                @Override
                public void onSuccess(String orderId, String cpOrderId, String extra) {
                    events.add("paid " + cpOrderId);
                }

                @Override
                public void onCancel(String cpOrderId) {
                    events.add("pay-cancel " + cpOrderId);
                }

                @Override
                public void onFail(String cpOrderId, String msg, String detail) {
                    events.add("pay-fail " + cpOrderId + " " + msg);
                }
            });
            WelneVia.getInstance().setLoginListener(new LoginCallback() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    events.add("login " + userInfo.getUserId() + " " + userInfo.getOpenId());
                }

                @Override
                public void onFail(int code, String msg) {
                    events.add("login-fail " + msg);
                }

                @Override
                public void onCancel() {
                    events.add("login-cancel");
                }
            });

            OrderInfo order = new OrderInfo();
            order.setCpOrderId("cp-1");
            // No user is logged in yet, so the payment listener gets onFail for cp-1 with the
            // login-needed message.
            core.pay(activity, order, new RoleInfo());
            waitFor(() -> !events.isEmpty());
            assertEquals("pay-fail cp-1 请先登录", events.remove(0));

            // A cached Renralix account logs in without a window; the channel then records it.
            String answer = adultAccount(server, "channel1");
            // answer is the server's JSON for the new account; its user_id is used below as both
            // user id and open id.
            AutoLoginTest.cacheUser(answer);
            core.login(activity, -1);
            waitFor(() -> !events.isEmpty());
            String userId = field(answer, "user_id");
            // The channel reports user_id as the open id too, and getUserInfo keeps it as an int,
            // so the string is parsed for the compare.
            assertEquals("login " + userId + " " + userId, events.get(0));
            assertEquals(Integer.parseInt(userId), core.getUserInfo().getUserId());
        } finally {
            server.stop();
        }
    }
}
