/*
 * Runs the payment flow against a GameServerStub on port 18765, with real SDK objects in
 * Robolectric activities, and records every callback as a short string in events. setUp resets the
 * SDK and the payment statics, clears the cached server switches, initialises the SDK on one
 * activity, and accepts the agreement on a second activity that the tests then use. A typical test
 * logs in, sets the stub's channel list and switches, waits out their cache, calls pay, then
 * drives the picker fragment or the WebViewActivity it opens. Outcomes are read from events, from
 * the stub's last order, and from the orders OrderDbHelper keeps stored locally.
 */
package app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.ui.PayFragment;

import app.account.AppConfig;
import app.account.LoginCallback;

import com.renralix.gamesdk.AutoLoginTest;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.GameSdkCoroutines;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.selteto.payment.ui.WebViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import model.DataBean;
import model.PayError;
import model.PayParams;
import model.PayResult;
import model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import sdk.resources.IdRes;
import sdk.payment.order.OrderDbHelper;
import server.GameServerStub;

/**
 * Payment through RenralixSdk.pay as a game calls it: the gates, the server switches and channel
 * list, the picker screen, order creation and its dispatch. Results reach the LoginCallback with
 * its shifted names: onSuccess(result, error) = failed, onCancel = completed, onFailure = cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {

    private GameServerStub server;
    private FragmentActivity activity;
    /**
     * Each entry is "kind:detail", for example "fail:84" or "complete:cp-2:" followed by the order
     * id. Tests compare the whole list, so setUp and logIn remove the entries they expect.
     */
    private final List<String> events = new ArrayList<>();
    private final LoginCallback payCallback = new LoginCallback() {
        @Override
        public void onSuccess(PayResult result, PayError error) {
            // The error code is the number the assertions compare, for example 80 when no one is
            // logged in.
            events.add("fail:" + error.getCode());
        }

        @Override
        public void onCancel(PayResult result) {
            events.add("complete:" + result.getCpOrderId() + ":" + result.getOrderId());
        }

        @Override
        public void onFailure(PayResult result) {
            events.add("cancel:" + result.getCpOrderId());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = GameServerStub.start(18765);
        SdkReset.freshSdk();
        // Clears the payment statics so this test's payment setup starts from nothing rather than
        // from an earlier test's objects.
        PaymentManager.application = null;
        PaymentManager.paymentSdk = null;
        // The server switches are cached by a singleton; a test starts with none loaded.
        java.lang.reflect.Field loaded = app.cps.ShieldConfigManager.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(app.cps.ShieldConfigManager.getInstance(), false);
        // init is given this first activity; the screens the tests inspect are looked up on the
        // activity built next.
        FragmentActivity boot = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppConfig.getInstance().showRecentAccount = false;
        RenralixSdk.setLoginListener(new RenralixSdk.LoginListener() {
            @Override
            public void onSuccess(UserInfo user) {
                events.add("login");
            }

            @Override
            public void onFail(int code, String msg) {
                events.add("login-fail:" + code);
            }

            @Override
            public void onCancel() {
                events.add("login-cancel");
            }
        });
        RenralixSdk.acceptAgreement(activity, new app.account.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                events.add("agreed");
            }

            @Override
            public void onError(int code, String message) {
                events.add("agree-error:" + code);
            }
        });
        // acceptAgreement answers asynchronously. Its result must be the first event, and it is
        // removed so each test starts with an empty list.
        AutoLoginTest.waitFor(() -> !events.isEmpty());
        assertEquals("agreed", events.remove(0));
        RenralixSdk.initAnalytics(activity, payCallback);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in from the cached answer of the server (verified or not). */
    private void logIn(String answer) throws Exception {
        // With the server's answer cached, login(activity, "") succeeds from that cache and
        // reports "login", which is removed here.
        AutoLoginTest.cacheUser(answer);
        RenralixSdk.login(activity, "");
        AutoLoginTest.waitFor(() -> !events.isEmpty());
        assertEquals("login", events.remove(0));
    }

    private void pay(String cpOrderId) {
        // title becomes the cp order id reported back in every callback, confirmText the product
        // name on the picker, and duration the amount: 600 shows as ¥6.00.
        DataBean data = new DataBean();
        data.setTitle(cpOrderId);
        data.setMessage("gem_60");
        data.setConfirmText("60 Gems");
        data.setDuration(600);
        RenralixSdk.pay(activity, data, new PayParams(), payCallback);
    }

    private PayFragment picker() throws Exception {
        // Stops waiting when the picker has a view or when a callback arrived first. In the second
        // case findPicker returns null, and the caller's assertNotNull prints the events.
        AutoLoginTest.waitFor(() -> findPicker() != null || !events.isEmpty());
        return findPicker();
    }

    private PayFragment findPicker() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a fragment whose view exists counts, so one not yet created or already torn
            // down is skipped.
            if (fragment instanceof PayFragment && fragment.getView() != null) {
                return (PayFragment) fragment;
            }
        }
        return null;
    }

    private static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow PackageManager, so the SDK's app-presence checks
        // see it as installed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The channel rows of the picker, in order. */
    private static List<View> rows(PayFragment picker) {
        // The rows are the direct children of the channel list, in display order.
        android.view.ViewGroup list = picker.getView().findViewById(IdRes.layout_pay_channels);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    @Test
    public void withoutLoginThePaymentIsRefusedAndLoginStarts() throws Exception {
        pay("cp-1");
        // The refusal is synchronous: events is checked with no wait right after pay.
        assertEquals(List.of("fail:80"), events);
        assertTrue(GameSDKImpl.get().getCurrentUser() == null);
        // The login screen opens asynchronously after the refusal, so it is polled for.
        AutoLoginTest.waitFor(() -> AutoLoginTest.shown(activity) != null);
        assertNotNull(AutoLoginTest.shown(activity));
    }

    @Test
    public void withoutRealNameThePaymentIsRefused() throws Exception {
        server.addAccount("player2", "secret1");
        // This account logs in from the plain /login answer, unlike the adultAccount logins
        // elsewhere, and its payment is refused with 101.
        AutoLoginTest.cacheUser(AutoLoginTest.post("/login", "username", "player2", "password", "secret1"));
        RenralixSdk.login(activity, "");
        AutoLoginTest.waitFor(() -> GameSDKImpl.get().getCurrentUser() != null);
        // Drops the login event so that events.get(0) is the payment result.
        events.clear();
        pay("cp-2");
        assertEquals("fail:101", events.get(0));
    }

    @Test
    public void noChannelListFailureOrPaySwitchOffFails() throws Exception {
        logIn(AutoLoginTest.adultAccount(server, "player1"));
        // An empty channel list makes the payment fail with 84.
        server.setPayChannels();
        pay("cp-1");
        AutoLoginTest.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("fail:84"), events);
        events.clear();

        // The switches are still cached (1 s), the channel list request fails: 15.
        server.stop();
        pay("cp-2");
        AutoLoginTest.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("fail:15"), events);
        events.clear();

        server = GameServerStub.start(18765);
        server.addShieldCode("pay");
        // 1.5 s outlasts the 1 s switch cache, so the pay switch on the restarted stub is read for
        // this payment, which fails with 84 too.
        SystemClock.sleep(1500);
        pay("cp-3");
        AutoLoginTest.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("fail:84"), events);
    }

    @Test
    public void pickerShowsProductAndChannelsAndCancelReachesTheGame() throws Exception {
        logIn(AutoLoginTest.adultAccount(server, "player1"));
        // The wxpay switch hides WeChat pay.
        server.setPayChannels("alipay_app", "wxpay", "h5pay");
        // Three channels with wxpay shielded leave two rows.
        server.addShieldCode("wxpay");
        SystemClock.sleep(1500);
        pay("cp-1");
        PayFragment picker = picker();
        assertNotNull(events.toString(), picker);
        View view = picker.getView();
        assertEquals("60 Gems", ((TextView) view.findViewById(IdRes.tv_product_name)).getText().toString());
        // The amount 600 given by pay shows as ¥6.00.
        assertEquals("¥6.00", ((TextView) view.findViewById(IdRes.tv_pay_amount)).getText().toString());
        List<View> rows = rows(picker);
        assertEquals(2, rows.size());
        // The first channel is chosen; Alipay is not installed here, so confirm creates no order.
        View confirm = view.findViewById(IdRes.tv_pay_confirm);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertTrue(org.robolectric.shadows.ShadowToast.showedCustomToast("请先安装支付宝",
                app.account.ViewIds.renralix_game_sdk_toast_tv));
        assertEquals(null, server.lastOrder());
        // Selecting the second row moves the check mark to it.
        rows.get(1).performClick();
        assertEquals(View.VISIBLE, rows(picker).get(1).findViewById(IdRes.iv_pay_channel_checked).getVisibility());

        // Back cancels the payment.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Runs the main-thread work the back press posted before the callback and the fragment are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("cancel:cp-1"), events);
        assertEquals(null, findPicker());
    }

    @Test
    public void confirmCreatesTheOrderAndOpensTheH5PageOrCompletesAPaidOne() throws Exception {
        logIn(AutoLoginTest.adultAccount(server, "player1"));
        // With the package installed and only wxpay offered, confirming creates an order and opens
        // the H5 pay page in WebViewActivity.
        installApp("com.tencent.mm");
        server.setPayChannels("wxpay");
        SystemClock.sleep(1500);
        pay("cp-1");
        PayFragment picker = picker();
        assertNotNull(events.toString(), picker);
        rows(picker).get(0).performClick();
        picker.getView().findViewById(IdRes.tv_pay_confirm).performClick();
        Intent[] started = new Intent[1];
        // Polls the queue of started activities; the assignment inside the lambda keeps the intent
        // it found.
        AutoLoginTest.waitFor(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        assertEquals(WebViewActivity.class.getName(), started[0].getComponent().getClassName());
        String orderId = server.lastOrder().get("order_id");
        assertEquals("cp-1", server.lastOrder().get("cp_order_id"));
        assertEquals("wxpay", server.lastOrder().get("channel"));
        // The page receives the stub's order id and a data URL that contains it.
        assertEquals(orderId, started[0].getStringExtra("OrderId"));
        assertTrue(started[0].getStringExtra("data").contains(orderId));
        List<OrderDbHelper.OrderInfo> stored = new OrderDbHelper(activity).queryOrder("cp-1");
        assertEquals(1, stored.size());
        // Nothing is reported while the page is open, and the order stays stored for a later
        // query.
        assertTrue(events.isEmpty());

        // An order the provider reports as paid completes at once, and its row is gone.
        server.markPaid("cp-2");
        // Waits out the switch cache again before the second payment.
        SystemClock.sleep(1500);
        pay("cp-2");
        picker = picker();
        rows(picker).get(0).performClick();
        picker.getView().findViewById(IdRes.tv_pay_confirm).performClick();
        AutoLoginTest.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("complete:cp-2:" + server.lastOrder().get("order_id")), events);
        assertTrue(new OrderDbHelper(activity).queryOrder("cp-2").isEmpty());
    }

    @Test
    public void wechatAppOrderGoesToWechatWhichRefusesHere() throws Exception {
        logIn(AutoLoginTest.adultAccount(server, "player1"));
        installApp("com.tencent.mm");
        server.setPayChannels("wxpay_app");
        SystemClock.sleep(1500);
        pay("cp-1");
        PayFragment picker = picker();
        assertNotNull(events.toString(), picker);
        // With a single channel, confirm works without a row click because the first channel is
        // already chosen.
        picker.getView().findViewById(IdRes.tv_pay_confirm).performClick();
        AutoLoginTest.waitFor(() -> !events.isEmpty());
        // The order is made for wxpay_app; the WeChat SDK does not take the request (no signed
        // WeChat app here), so the payment fails with 15 and no order is kept.
        assertEquals("wxpay_app", server.lastOrder().get("channel"));
        assertEquals(List.of("fail:15"), events);
        assertTrue(new OrderDbHelper(activity).queryOrder("cp-1").isEmpty());
    }

    @Test
    public void wechatAnswerCancelledOrFailedReachesTheGame() throws Exception {
        PaymentInfo info = new PaymentInfo();
        info.setCpOrderId("cp-1");
        com.lorritix.moto.wxapi.WXPayEntryActivity entry = Robolectric
                .buildActivity(com.lorritix.moto.wxapi.WXPayEntryActivity.class).create().get();
        com.tencent.mm.opensdk.modelpay.PayResp resp = new com.tencent.mm.opensdk.modelpay.PayResp();
        resp.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL;
        // No login is needed here. The entry activity reads paymentInfo and orderId from its
        // statics, which are set before each answer so the second does not depend on what the
        // first left there.
        com.lorritix.moto.wxapi.WXPayEntryActivity.paymentInfo = info;
        com.lorritix.moto.wxapi.WXPayEntryActivity.orderId = "P1";
        // A user cancel reaches the game as cancel:cp-1.
        entry.onResp(resp);
        resp.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_COMM;
        com.lorritix.moto.wxapi.WXPayEntryActivity.paymentInfo = info;
        com.lorritix.moto.wxapi.WXPayEntryActivity.orderId = "P2";
        // A communication error becomes fail:15, so the list ends as the assertion expects.
        entry.onResp(resp);
        assertEquals(List.of("cancel:cp-1", "fail:15"), events);
    }

    @Test
    public void alipayAppOrderGoesToAlipayWhichDoesNotPayHere() throws Exception {
        logIn(AutoLoginTest.adultAccount(server, "player1"));
        installApp("com.eg.android.AlipayGphone");
        server.setPayChannels("alipay_app");
        // Also past the Alipay SDK's own guard against repeated requests.
        SystemClock.sleep(6000);
        pay("cp-1");
        PayFragment picker = picker();
        assertNotNull(events.toString(), picker);
        picker.getView().findViewById(IdRes.tv_pay_confirm).performClick();
        // Allows up to five waits, because the Alipay SDK's answer can take longer than a single
        // wait.
        for (int i = 0; i < 5 && events.isEmpty(); i++) {
            AutoLoginTest.waitFor(() -> !events.isEmpty());
        }
        // The served Alipay SDK answers neither paid (9000) nor cancelled (6001) with no Alipay
        // app to talk to: the payment fails with 15 and its stored order is gone.
        assertEquals("alipay_app", server.lastOrder().get("channel"));
        assertEquals(List.of("fail:15"), events);
        assertTrue(new OrderDbHelper(activity).queryOrder("cp-1").isEmpty());
    }

    /** Pays through the H5 channel as the game does; returns the intent that opens the pay page. */
    private Intent openH5Page(String cpOrderId) throws Exception {
        logIn(AutoLoginTest.adultAccount(server, "player1"));
        installApp("com.tencent.mm");
        server.setPayChannels("wxpay");
        SystemClock.sleep(1500);
        pay(cpOrderId);
        picker().getView().findViewById(IdRes.tv_pay_confirm).performClick();
        Intent[] started = new Intent[1];
        AutoLoginTest.waitFor(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return started[0];
    }

    private static WebView webView(WebViewActivity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        // The WebView is the first child of the page's own root inside android.R.id.content, so
        // this depends on the page's layout.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void h5PageLaunchesThePayAppAndReportsThePaidOrderWhenTheUserComesBack() throws Exception {
        Intent intent = openH5Page("cp-1");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = webView(page);
        // The page loads the data extra as its URL.
        assertEquals(intent.getStringExtra("data"), Shadows.shadowOf(web).getLastLoadedUrl());
        String alipay = "alipays://platformapi/startApp?appId=20000067";
        // A pay-app URL is taken over by the client, which returns true, and started as an
        // activity with that URI.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, alipay));
        assertEquals(alipay, Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getDataString());
        server.markPaid("cp-1");
        // Regaining window focus plays the user's return from the pay app. The order is then
        // queried, found paid and reported, and the page finishes.
        page.onWindowFocusChanged(true);
        AutoLoginTest.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("complete:cp-1:" + intent.getStringExtra("OrderId")), events);
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageReportStartsPollingWhichGoesOnAfterBackClosesThePage() throws Exception {
        Intent intent = openH5Page("cp-1");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ((WebViewActivity.InjectedObject) Shadows.shadowOf(webView(page))
                .getJavascriptInterface("InjectedObject")).pay_callback("{\"is_pay\":1}");
        // The bridge call above reports is_pay 1, which starts polling the order. Back then closes
        // the page while the polling goes on.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        // Paid only after the page closed: the queries that go on find it.
        server.markPaid("cp-1");
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
            // Each of up to 100 rounds advances the main looper's clock by 500 ms, so delayed
            // query posts fire.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertEquals(List.of("complete:cp-1:" + intent.getStringExtra("OrderId")), events);
    }

    @Test
    public void missingPayAppOrAuthRequestFromThePageFailsThePayment() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves throws, as it would
        // with the pay app missing.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String cpOrderId : List.of("cp-1", "cp-2")) {
            PaymentInfo info = new PaymentInfo();
            info.setCpOrderId(cpOrderId);
            Intent intent = new Intent(activity, WebViewActivity.class).putExtra("data", "https://pay.example/h5")
                    .putExtra("OrderId", "P-" + cpOrderId).putExtra("PaymentInfo", info);
            WebView web = webView(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get());
            if (cpOrderId.equals("cp-1")) {
                assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?p=1"));
            } else {
                ((WebViewActivity.InjectedObject) Shadows.shadowOf(web).getJavascriptInterface("InjectedObject"))
                        .one_auth_login("");
            }
        }
        assertEquals(List.of("fail:103", "fail:101"), events);
    }

    @Test
    public void anUnfinishedOrderPaidMeanwhileIsReportedByTheOrderQueryAfterLogin() throws Exception {
        // The pay page never reports (the game went away): the order stays stored.
        String orderId = openH5Page("cp-1").getStringExtra("OrderId");
        server.markPaid("cp-1");
        // With the stored order now paid on the stub, the query after login reports it with the
        // same order id and deletes the stored row.
        Object[] answer = queryOrders();
        AutoLoginTest.waitFor(() -> answer[0] != null);
        assertEquals("cp-1", ((PayResult) answer[0]).getCpOrderId());
        assertEquals(orderId, ((PayResult) answer[0]).getOrderId());
        assertTrue(new OrderDbHelper(activity).queryOrder("cp-1").isEmpty());
    }

    @Test
    public void anOldOrderPaidMeanwhileLeavesTheOpenPaymentOfAnotherOrderAlone() throws Exception {
        openH5Page("cp-1");
        server.markPaid("cp-1");
        pay("cp-2");
        // cp-2's picker is open when the query runs.
        assertNotNull(picker());
        queryOrders();
        // This wait is expected to run out: the picker stays, and the assertion after it would
        // fail if the query had closed it.
        AutoLoginTest.waitFor(() -> findPicker() == null);
        assertNotNull(findPicker());
        // The stored cp-1 order is kept while another payment is open.
        assertFalse(new OrderDbHelper(activity).queryOrder("cp-1").isEmpty());
    }

    /** The game's order query after login; the answer lands in the returned array. */
    private Object[] queryOrders() {
        Object[] answer = new Object[1];
        // queryOrder is called in the compiled form of a suspend function, with the Continuation
        // last. resumeWith receives the result, which the tests read as a PayResult.
        GameSdkCoroutines.queryOrder(new RenralixSdk(), activity, new Continuation<PayResult>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                answer[0] = result;
            }
        });
        return answer;
    }
}
