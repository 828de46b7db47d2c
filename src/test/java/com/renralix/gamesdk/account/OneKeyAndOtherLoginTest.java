/*
 * Drives one-key carrier login and the third-party logins against the local server stub, with
 * Robolectric standing in for the vendor apps and pages. setUp resets the SDK and clears the
 * one-key test number so no carrier number exists. It also turns guest login off so the fallback
 * window is PhoneLoginFragment, records logins into a shared list and accepts the agreement. Tests
 * create stub accounts through post and switch config flags on by reflection, restoring them in
 * finally blocks. They build the activities the SDK starts with started, and wait with a looper
 * idle that also advances Robolectric's clock.
 */
package com.renralix.gamesdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import app.account.AppConfig;
import app.account.ResultCallback;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.ui.PhoneLoginFragment;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalvetia.sdk.OneKeyLoginManager;
import com.zalvetia.sdk.view.OneKeyLoginActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.UserInfo;

import org.json.JSONObject;
import com.renralix.gamesdk.AutoLoginTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import server.GameServerStub;

/**
 * One-key carrier login and the third-party logins, started as a game starts them
 * (RenralixSdk.login, or the other-login row through AccountManager.loginWithAccountType).
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyAndOtherLoginTest {

    private GameServerStub server;
    private Activity activity;
    /**
     * Filled by the listener from AutoLoginTest.recordLogins; setUp removes its "agreed" entry
     * before the test runs.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = GameServerStub.start(18765);
        SdkReset.freshSdk();
        // Cleared so no carrier number is available unless a test sets one.
        OneKeyLoginManager.setTestNumber(null, null, null);
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.getInstance().showRecentAccount = false;
        // Guest login is off, so every fallback in this class is the phone login window.
        AppConfig.getInstance().setGuestLogin(false);
        AutoLoginTest.recordLogins(events);
        RenralixSdk.acceptAgreement(activity, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                events.add("agreed");
            }

            @Override
            public void onError(int code, String message) {
                events.add("agree-error:" + code);
            }
        });
        waitFor(() -> !events.isEmpty());
        assertEquals("agreed", events.remove(0));
    }

    @After
    public void tearDown() {
        // Cleared again so a number set by one test does not reach the next.
        OneKeyLoginManager.setTestNumber(null, null, null);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // At most 150 rounds: about three seconds of sleeping and 7.5 s of looper time (150 × 50
        // ms), so delayed steps due within that time run. A timeout does not fail here; callers
        // assert.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Also runs the SDK's short delayed steps (the clock is Robolectric's).
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Unlike AutoLoginTest.post, this returns only the answer's data object as JSON text, which
     * callers parse again.
     */
    private static String post(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18765" + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("data").toString();
        }
    }

    /** An adult, real-name verified account on this phone; returns its user id. */
    private String adultPhoneAccount(String mobile) throws Exception {
        // The stub keeps the code it sends, and lastCode reads it back for the SMS login.
        post("/code/send", "mobile", mobile);
        JSONObject user = new JSONObject(post("/lvmeng/mobile/login", "mobile", mobile, "code", server.lastCode(mobile)));
        post("/user/realauth", "token", user.getString("token"), "realname", "Zhang San", "idcard", "110101199001011234");
        return user.getString("user_id");
    }

    /** Builds the next activity the SDK started (skipping others), as the system would. */
    private <T extends Activity> ActivityController<T> started(Class<T> type) throws Exception {
        // Each getNextStartedActivity call removes one intent from the queue, so intents for other
        // activities are dropped until one of the wanted class appears.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null && type.getName().equals(started[0].getComponent().getClassName());
        });
        // Checked again after the wait, because the wait ends without failing on timeout.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup runs create, start and resume on the activity built from the SDK's own intent.
        ActivityController<T> page = Robolectric.buildActivity(type, started[0]).setup();
        ShadowLooper.idleMainLooper();
        return page;
    }

    private ActivityController<OneKeyLoginActivity> openedAuthPage() throws Exception {
        return started(OneKeyLoginActivity.class);
    }

    @Test
    public void phoneWithoutSimFallsBackToTheSmsScreen() throws Exception {
        // With no carrier number, the one-key step gives way to the phone login window and no
        // result reaches the game.
        RenralixSdk.login(activity, "");
        waitFor(() -> AutoLoginTest.shown(activity) instanceof PhoneLoginFragment);
        assertTrue(AutoLoginTest.shown(activity) instanceof PhoneLoginFragment);
        assertTrue(events.isEmpty());
    }

    @Test
    public void oneKeyLoginWithACarrierNumberLogsIn() throws Exception {
        String userId = adultPhoneAccount("13812345678");
        OneKeyLoginManager.setTestNumber("13812345678", "CMCC", "carrier-token-1");
        // The test number and the stub's carrier token name the same mobile, so the stub resolves
        // the token to the account made above.
        server.addCarrierToken("carrier-token-1", "13812345678");

        RenralixSdk.login(activity, "");
        ActivityController<OneKeyLoginActivity> page = openedAuthPage();
        // The privacy box must be checked before the login click on the auth page.
        OneKeyLoginManager.getInstance().getPrivacyCheckBox().setChecked(true);
        OneKeyLoginManager.getInstance().performLoginClick();
        // The page finishes once the login starts. Its lifecycle is then run to the end before
        // waiting for the login event.
        waitFor(() -> page.get().isFinishing());
        page.pause().stop().destroy();
        waitFor(() -> !events.isEmpty());

        assertEquals(List.of("login:" + userId), events);
        // The stored login type records the one-key path.
        assertEquals("Phone_Quick", PrefsStore.getString("login_type", ""));
    }

    @Test
    public void coolingOffAccountIsReactivatedThenLogsIn() throws Exception {
        String userId = adultPhoneAccount("13912345678");
        OneKeyLoginManager.setTestNumber("13912345678", "CTCC", "carrier-token-2");
        server.addCarrierToken("carrier-token-2", "13912345678");
        // The stub marks this mobile as cooling off, so the first attempt is answered with the
        // dialog below.
        server.setCoolingOff("13912345678");

        RenralixSdk.login(activity, "");
        ActivityController<OneKeyLoginActivity> page = openedAuthPage();
        OneKeyLoginManager.getInstance().getPrivacyCheckBox().setChecked(true);
        OneKeyLoginManager.getInstance().performLoginClick();
        // 1201: the cooling-off dialog; the player chooses to reactivate.
        ActivityController<com.selteto.ui.manager.FragmentUIHostActivity> dialog =
                started(com.selteto.ui.manager.FragmentUIHostActivity.class);
        // The confirm button chooses reactivation.
        dialog.get().findViewById(sdk.resources.IdRes.game_sdk_agreement_confirm).performClick();
        waitFor(() -> page.get().isFinishing());
        page.pause().stop().destroy();
        // A fresh auth page; the SDK clicks its login button itself.
        ActivityController<OneKeyLoginActivity> again = openedAuthPage();
        waitFor(() -> again.get().isFinishing());
        again.pause().stop().destroy();
        waitFor(() -> !events.isEmpty());

        assertEquals(List.of("login:" + userId), events);
    }

    @Test
    public void qqLoginEndsInTheLoginListener() throws Exception {
        // The QQ user is known to the game and real-name verified.
        JSONObject qqUser = new JSONObject(post("/login/qq", "access_token", "qq-access", "open_id", "QQOPEN1"));
        post("/user/realauth", "token", qqUser.getString("token"), "realname", "Zhang San", "idcard", "110101199001011234");
        // A non-empty app id and the private isQqLogin flag, set by reflection, switch this login
        // on. The finally block puts the flag back for later tests.
        AppConfig.getInstance().qqAppId = "1101234567";
        java.lang.reflect.Field qqLogin = AppConfig.class.getDeclaredField("isQqLogin");
        qqLogin.setAccessible(true);
        qqLogin.setBoolean(AppConfig.getInstance(), true);
        AccountManager accounts = GameSDKImpl.get().getAccount();
        try {
            // No QQ client: the login fails back to the login window.
            accounts.loginWithAccountType(activity, "QQ", accounts.defaultCallback);
            waitFor(() -> AutoLoginTest.shown(activity) instanceof PhoneLoginFragment);
            assertTrue(AutoLoginTest.shown(activity) instanceof PhoneLoginFragment);

            // The test result stands in for the client's answer; its openid and access_token match
            // the account posted above.
            com.tencent.tauth.Tencent.setTestResult(new JSONObject()
                    .put("openid", "QQOPEN1").put("access_token", "qq-access").put("expires_in", 7776000));
            accounts.loginWithAccountType(activity, "QQ", accounts.defaultCallback);
            waitFor(() -> !events.isEmpty());
            assertEquals(List.of("login:" + qqUser.getString("user_id")), events);
            assertEquals("QQ", PrefsStore.getString("login_type", ""));
        } finally {
            com.tencent.tauth.Tencent.setTestResult(null);
            qqLogin.setBoolean(AppConfig.getInstance(), false);
        }
    }

    @Test
    public void tapTapAndKuaibaoResultsReachTheGame() throws Exception {
        // Neither vendor SDK is on this device: TapTap reports the failure to the game, Kuaibao
        // falls back to the login window.
        AppConfig.getInstance().setSourceChannel("taptap_kuaibao");
        try {
            RenralixSdk.login(activity, "Taptap");
            waitFor(() -> !events.isEmpty());
            assertEquals(List.of("fail:" + com.welnevia.taptap.AccountTapTap.CODE_NOT_AVAILABLE), events);

            RenralixSdk.login(activity, "HaoYouKuaiBao");
            waitFor(() -> AutoLoginTest.shown(activity) instanceof PhoneLoginFragment);
            assertTrue(AutoLoginTest.shown(activity) instanceof PhoneLoginFragment);
            // The account interface is the Kuaibao one even though the login fell back.
            assertTrue(GameSDKImpl.get().getAccount().getAccountInterface() instanceof KuaibaoAccount);
        } finally {
            AppConfig.getInstance().setSourceChannel("");
        }
    }

    @Test
    public void weChatLoginEndsInTheLoginListener() throws Exception {
        JSONObject wxUser = new JSONObject(post("/login/weixin", "access_token", "wx-access", "open_id", "WXOPEN1"));
        post("/user/realauth", "token", wxUser.getString("token"), "realname", "Zhang San", "idcard", "110101199001011234");
        // The stub maps code wx-code-1 to the open id registered above.
        server.addWeixinCode("wx-code-1", "WXOPEN1");
        AppConfig.getInstance().wxAppId = "wx_test_app";
        java.lang.reflect.Field wxLogin = AppConfig.class.getDeclaredField("isWxLogin");
        wxLogin.setAccessible(true);
        wxLogin.setBoolean(AppConfig.getInstance(), true);
        // The WeChat app, signed with the certificate that the WeChat SDK checks for.
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(WXAPIFactory.class
                .getResourceAsStream("WXApiImplComm.class").readAllBytes(), StandardCharsets.ISO_8859_1));
        assertTrue(cert.find());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature(cert.group())};
        ShadowPackageManager packages = Shadows.shadowOf(activity.getPackageManager());
        packages.installPackage(weChat);
        Bundle metaData = new Bundle();
        // The secret goes into the game's own application meta-data.
        metaData.putString("WX_SECRET", "wx-secret");
        packages.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        try {
            RenralixSdk.login(activity, "WeiXin");
            // The login leaves for WeChat at once, and the started intent targets its package.
            Intent toWeChat = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
            // WeChat answers through the game's .wxapi.WXEntryActivity, as its SDK addresses it.
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "wx-code-1";
            // The state is copied from the request so the answer matches it.
            resp.state = new SendAuth.Req(toWeChat.getExtras()).state;
            MMessageActV2.Args answer = new MMessageActV2.Args();
            // Addressed to the game's package, as a WeChat answer would be.
            answer.targetPkgName = activity.getPackageName();
            answer.content = "weixin://sendresp?appid=wx_test_app";
            answer.bundle = new Bundle();
            resp.toBundle(answer.bundle);
            answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
            MMessageActV2.send(activity, answer);
            Intent back = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The started component is an alias. targetActivity names the real entry class, which
            // is built from that intent so it handles the answer.
            String entry = activity.getPackageManager().getActivityInfo(back.getComponent(), 0).targetActivity;
            Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class), back).setup();
            waitFor(() -> !events.isEmpty());

            assertEquals(List.of("login:" + wxUser.getString("user_id")), events);
            assertEquals("WeiXin", PrefsStore.getString("login_type", ""));

            // The next WeChat login refreshes the kept token, without going to WeChat.
            events.clear();
            RenralixSdk.login(activity, "WeiXin");
            waitFor(() -> !events.isEmpty());
            assertEquals(List.of("login:" + wxUser.getString("user_id")), events);
            // A null here shows that no activity was started for WeChat the second time.
            assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            wxLogin.setBoolean(AppConfig.getInstance(), false);
        }
    }

    @Test
    public void weChatNotInstalledFailsTheLogin() throws Exception {
        AppConfig.getInstance().wxAppId = "wx_test_app";
        List<String> results = new ArrayList<>();
        app.res2.Callback<UserInfo> callback = new app.res2.Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                results.add("ok");
            }

            @Override
            public void onFailure(int code, String message) {
                results.add(code + ":" + message);
            }
        };
        // WeChat login switched off in the config: init refuses.
        GameSDKImpl.get().getAccount().loginWithAccountType(activity, "WeiXin", callback);
        assertEquals(List.of("-1:微信登录未开启"), results);

        // Switched on (enable_wx_login, kept off in the shared test config), but no WeChat app.
        java.lang.reflect.Field wxLogin = AppConfig.class.getDeclaredField("isWxLogin");
        wxLogin.setAccessible(true);
        wxLogin.setBoolean(AppConfig.getInstance(), true);
        try {
            results.clear();
            GameSDKImpl.get().getAccount().loginWithAccountType(activity, "WeiXin", callback);
            // The looper is idled once so that a posted answer is counted.
            ShadowLooper.idleMainLooper();
            assertEquals(List.of("-1:微信没有安装"), results);
        } finally {
            wxLogin.setBoolean(AppConfig.getInstance(), false);
        }
    }
}
