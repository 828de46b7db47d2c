/*
 * Drives analytics end to end, from the SDK start to recorded ThinkingData events and to requests
 * seen by the local server. freshAnalytics clears the SDK singletons by reflection and points the
 * config at the server. startSdk replays the application start, then the agreement and init, and
 * returns the ThinkingData instance to inspect. Each test picks an advert channel and other config
 * fields before calling start, fires events through BambooAnalytics, and then checks the records
 * through find, last and count or the requests the server received. freshAnalytics, startSdk, find
 * and set are public static so other tests reuse them.
 */
package com.welnevia;

import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.account.AppConfig;
import app.account.SdkManager;

import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.SessionParameters;
import com.adjust.sdk.network.IActivityPackageSender;
import com.mibelix.game.UnityHostTest;
import com.renralix.gamesdk.AutoLoginTest;
import com.welnevia.tencent.TencentAttribution;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import model.RoleInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServerStub;

/**
 * Analytics from the SDK start (agreement, init) through BambooAnalytics and Advert to the
 * ThinkingData stand-in, the attribution bridge and the advert endpoints of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private GameServerStub server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameServerStub.start(18765);
        app = RuntimeEnvironment.getApplication();
        // This resets the singletons and config before the activity is built, so nothing from an
        // earlier test reaches it.
        freshAnalytics(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fresh SDK singletons and ThinkingData records; a config with a ThinkingData app id and
     * server time sync, on the test server.
     */
    public static void freshAnalytics(Application app) throws Exception {
        // Each listed class keeps a static field named instance, which is why the target is null.
        // Clearing it makes the next accessor build a new object.
        for (Class<?> type : new Class<?>[]{BambooCore.class, WelneVia.class, SdkManager.class, BambooAnalytics.class}) {
            set(type, null, "instance", null);
        }
        ThinkingAnalyticsSDK.reset();
        // Emptied so the purchase test's comparison of tracked.toString() starts from an empty
        // list.
        TencentAttribution.tracked.clear();
        AppConfig config = AppConfig.getInstance();
        // The private fields below are written after init, so they are the values in effect during
        // the test.
        config.init(app);
        set(AppConfig.class, config, "taAppId", "ta_test");
        set(AppConfig.class, config, "taServerUrl", "http://127.0.0.1:18765");
        set(AppConfig.class, config, "apiAttribution", false);
        set(AppConfig.class, config, "timeSyncFlag", true);
        set(AppConfig.class, config, "timeSyncSecond", 30);
        set(AppConfig.class, config, "adjustToken", "");
        config.setAdvertChannel("");
        // initApplication runs last, once every config field is in place.
        SdkManager.getInstance().initApplication(app);
    }

    /**
     * What BambooApplication does at attachBaseContext (given base) and onCreate, then the game's
     * agreement (waited for) and init. Returns the ThinkingData instance the SDK tracks into.
     */
    public static ThinkingAnalyticsSDK startSdk(Context base, Activity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsApi sdk = BambooAnalytics.get().getAnalyticsSdk();
        // attachBaseContext comes before applicationCreate, matching the order of an application's
        // start-up.
        sdk.attachBaseContext(base);
        sdk.applicationCreate(app, (type, json) -> { });
        BambooCore.getInstance().acceptAgreement(activity, false);
        // The instance is built from the same app id and server URL that freshAnalytics wrote into
        // the config.
        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.sharedInstance(
                TDConfig.getInstance(app, "ta_test", "http://127.0.0.1:18765"));
        // initSdk waits until the agreement's accept_agreement event is recorded, so init never
        // runs ahead of the agreement's asynchronous work.
        waitFor(() -> find(ta, "track", "accept_agreement") != null);
        BambooCore.getInstance().initSdk(activity);
        return ta;
    }

    private ThinkingAnalyticsSDK start() throws Exception {
        return startSdk(app, activity);
    }

    @Test
    public void facadeCallsReachThinkingDataAfterAgreement() throws Exception {
        // Worked example: server time is set an hour ahead of the device clock. The event time
        // check below allows 60 s, so a time that was not calibrated, about 3,600 s off, fails it.
        long serverTime = System.currentTimeMillis() + 3_600_000L;
        server.setServerTime(serverTime);
        ThinkingAnalyticsSDK ta = start();
        // Server time sync at agreement: activation time as super property, event times calibrated.
        waitFor(() -> ta.getSuperProperties().has("device_active_time"));
        // The device activation request must carry the same device id that ThinkingData reports.
        assertEquals(ta.getDeviceId(), server.received("/device/active").get(0).get("device_id"));

        BambooAnalytics analytics = BambooAnalytics.get();
        analytics.setSuperProperties(new JSONObject().put("game", "g1"));
        analytics.timeEvent("level_done");
        analytics.taEvent("level_done", new JSONObject().put("level", 3));
        analytics.userSet(new JSONObject().put("vip", 1));
        analytics.userSetOnce(new JSONObject().put("first_server", "s1"));
        analytics.userAdd(new JSONObject().put("coins", 5));
        analytics.userAppend(new JSONObject().put("tags", new JSONArray().put("a")));
        analytics.userUnSet("vip");
        analytics.userDelete();

        assertEquals("g1", ta.getSuperProperties().getString("game"));
        // invokeFunction takes a JSON action and answers with JSON whose data object holds the
        // super properties.
        assertEquals("g1", new JSONObject(analytics.invokeFunction("{\"action\":\"getSuperProperties\"}"))
                .getJSONObject("data").getString("game"));
        ThinkingAnalyticsSDK.Record level = find(ta, "track", "level_done");
        assertEquals(3, level.properties.getInt("level"));
        // #duration is present because timeEvent was started for the same event name before
        // taEvent.
        assertTrue(level.properties.has("#duration"));
        assertTrue(Math.abs(level.time - serverTime) < 60_000L);
        assertEquals(1, find(ta, "user_set", "vip").properties.getInt("vip"));
        assertEquals("s1", find(ta, "user_setOnce", "first_server").properties.getString("first_server"));
        assertEquals(5, find(ta, "user_add", "coins").properties.getInt("coins"));
        assertEquals("a", find(ta, "user_append", "tags").properties.getJSONArray("tags").getString(0));
        assertTrue(find(ta, "user_unset", "vip") != null);
        // With a null name, find matches any record of the type.
        assertTrue(find(ta, "user_delete", null) != null);
        // init sets the ads_* user properties once, from the config's source when not attributed by API.
        assertTrue(find(ta, "user_setOnce", "ads_source") != null);
        assertEquals(ta.getDeviceId(), new JSONObject(analytics.getPresetJson()).getString("device_id"));
    }

    @Test
    public void purchaseIsCheckedByTheServerBeforeAttribution() throws Exception {
        AppConfig.getInstance().setAdvertChannel("gdt");
        // Worked example from the assertions: cp1 is approved for 600, so a payment of 648 is
        // attributed as 600 with is_intercept 1. cp2 is refused, so it is not attributed and gets
        // is_intercept 0.
        server.setOrderCheck("cp1", 1, 600);
        server.setOrderCheck("cp2", 0, 0);
        ThinkingAnalyticsSDK ta = start();
        // The bridge is set up at agreement: its token is reported as the activation.
        assertEquals("gdt_token", find(ta, "track", "sdk_attribution_active").properties.getString("stated"));

        pay("cp1", 648);
        waitFor(() -> find(ta, "track", "bamboo_pay_deduction") != null);
        assertEquals("[PURCHASE 600]", TencentAttribution.tracked.toString());
        JSONObject deduction = find(ta, "track", "bamboo_pay_deduction").properties;
        assertEquals(648, deduction.getInt("reality_money"));
        assertEquals(600, deduction.getInt("attribution_money"));
        assertEquals(1, deduction.getInt("is_intercept"));
        // The check request carries the order id and the amount actually paid, both as strings.
        Map<String, String> check = server.received("/gdt/order/check").get(0);
        assertEquals("cp1", check.get("order_id"));
        assertEquals("648", check.get("money"));

        // The same order again is not checked or attributed again; a refused order is withheld.
        pay("cp1", 648);
        pay("cp2", 100);
        // The test waits for two checks, since the repeated cp1 is not checked again and only cp2
        // is new, and for two deduction records.
        waitFor(() -> server.received("/gdt/order/check").size() == 2 && count(ta, "bamboo_pay_deduction") == 2);
        assertEquals(2, server.received("/gdt/order/check").size());
        assertEquals("[PURCHASE 600]", TencentAttribution.tracked.toString());
        // last returns the newest deduction record, which is cp2's.
        assertEquals(0, last(ta, "bamboo_pay_deduction").properties.getInt("is_intercept"));
    }

    @Test
    public void ksChannelReportsToTheServerEvenWithoutOrderCheck() throws Exception {
        AppConfig.getInstance().setAdvertChannel("ks");
        start();
        BambooAnalytics.get().taEvent("bamboo_account_register", new JSONObject().put("open_id", "u2"));
        // ks has no order-check endpoint: the failed check still lets the purchase through.
        pay("cp5", 300);
        // Two reports are expected: the registration and the purchase.
        waitFor(() -> server.received("/ks/event").size() == 2);
        List<String> reported = new ArrayList<>();
        for (Map<String, String> report : server.received("/ks/event")) {
            reported.add(report.get("event_type") + " " + report.getOrDefault("order_id", "") + " "
                    + report.getOrDefault("money", ""));
        }
        // Sorting makes the comparison independent of the order in which the reports arrived. The
        // registration carries no order id or money, hence its two trailing spaces.
        java.util.Collections.sort(reported);
        assertEquals("[PURCHASE cp5 300, REGISTER_ACCOUNT  ]", reported.toString());
    }

    @Test
    public void bindingsAskedAtLoginReachThinkingDataWithTheRoleLogin() throws Exception {
        UnityHostTest.freshChannelSdk();
        freshAnalytics(app);
        set(AppConfig.class, AppConfig.getInstance(), "channel", "renralix_gf");
        try {
            ThinkingAnalyticsSDK ta = start();
            waitFor(() -> false);
            // The server creates a WeChat-linked user, which is then real-name verified, and
            // cacheUser stores it so the login below finds an account.
            String weChatUser = AutoLoginTest.post("/login/weixin", "access_token", "wx-access", "open_id", "WXOPEN1");
            AutoLoginTest.cacheUser(AutoLoginTest.post("/user/realauth", "token", AutoLoginTest.field(weChatUser, "token"),
                    "realname", "Zhang San", "idcard", "110101199001011234"));
            BambooCore.getInstance().login(activity, -1);
            waitFor(() -> BambooCore.getInstance().getUserInfo() != null);
            RoleInfo role = new RoleInfo();
            role.setServerId("s1");
            role.setRoleId("r1");
            // Updating the role after login leads to the binding_info user_set, which must list
            // the WeChat channel and open id exactly.
            BambooCore.getInstance().updateRoleInfo(activity, role, 0);
            waitFor(() -> find(ta, "user_set", "binding_info") != null);
            assertEquals("{\"thirdchannel\":\"weixin\",\"thirdchannel_uid\":\"WXOPEN1\"}",
                    find(ta, "user_set", "binding_info").properties.getJSONArray("binding_info").getJSONObject(0).toString());
        } finally {
            set(AppConfig.class, AppConfig.getInstance(), "channel", "");
            UnityHostTest.restoreChannel();
        }
    }

    @Test
    public void loginsCountRetentionDaysAndReachTheAdvertApi() throws Exception {
        AppConfig.getInstance().setAdvertChannel("api");
        set(AppConfig.class, AppConfig.getInstance(), "apiAttribution", true);
        ThinkingAnalyticsSDK ta = start();
        JSONObject login = new JSONObject().put("open_id", "u1");
        BambooAnalytics.get().taEvent("bamboo_account_login", login);
        // A day later (the first login day moved back by one).
        SharedPreferences days = app.getSharedPreferences("login_day:u1", Context.MODE_PRIVATE);
        // Subtracting 86400 from the stored time moves the first login day back by one day. Worked
        // example: the second login then counts as day two and records retention2. The third login
        // falls on the same day, so the count stays 1 and the server gets three logins plus one
        // RETENTION2, four reports.
        days.edit().putLong("time", days.getLong("time", 0) - 86400L).commit();
        BambooAnalytics.get().taEvent("bamboo_account_login", login);
        BambooAnalytics.get().taEvent("bamboo_account_login", login);

        assertEquals(1, count(ta, "retention2"));
        assertEquals("u1", find(ta, "track", "retention2").properties.getString("open_id"));
        waitFor(() -> server.received("/analytics/event/report").size() == 4);
        List<String> reported = new ArrayList<>();
        for (Map<String, String> report : server.received("/analytics/event/report")) {
            reported.add(report.get("event_name"));
        }
        java.util.Collections.sort(reported);
        assertEquals("[ACCOUNT_LOGIN, ACCOUNT_LOGIN, ACCOUNT_LOGIN, RETENTION2]", reported.toString());
    }

    @Test
    public void adjustTracksThePurchaseWithItsTokenAndRevenue() throws Exception {
        // A CopyOnWriteArrayList lets packages be added from another thread while kind iterates
        // over it inside waitFor.
        List<ActivityPackage> sent = new CopyOnWriteArrayList<>();
        // The replacement handler keeps packages in sent instead of sending them.
        AdjustFactory.setPackageHandler(new IPackageHandler() {
            @Override public void init(IActivityHandler h, Context c, boolean s, IActivityPackageSender p) { }
            @Override public void addPackage(ActivityPackage activityPackage) {
                sent.add(activityPackage);
            }
            @Override public void sendFirstPackage() { }
            @Override public void pauseSending() { }
            @Override public void resumeSending() { }
            @Override public void updatePackages(SessionParameters sessionParameters) { }
            @Override public void flush() { }
            @Override public void teardown() { }
        });
        // Adjust starts only with the manifest's INTERNET permission granted.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        set(AppConfig.class, AppConfig.getInstance(), "adjustToken", "abcdefghijkl");
        start();
        // The adapter starts Adjust's session when an activity resumes.
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> kind(sent, ActivityKind.SESSION) != null);
        pay("cp9", 1999);
        waitFor(() -> kind(sent, ActivityKind.EVENT) != null);
        // Worked example: a payment with money 1999 must arrive as revenue beginning with 19.99,
        // in CNY, under event token pay123.
        Map<String, String> event = kind(sent, ActivityKind.EVENT).getParameters();
        assertEquals("pay123", event.get("event_token"));
        assertTrue(event.get("revenue"), event.get("revenue").startsWith("19.99"));
        assertEquals("CNY", event.get("currency"));
        AdjustFactory.teardown(app);
    }

    /**
     * Returns the first captured package of this kind, or null, which the waitFor conditions poll
     * on.
     */
    private static ActivityPackage kind(List<ActivityPackage> sent, ActivityKind kind) {
        for (ActivityPackage activityPackage : sent) {
            if (activityPackage.getActivityKind() == kind) {
                return activityPackage;
            }
        }
        return null;
    }

    /**
     * Every purchase case starts here: a bamboo_pay_success event with the order id, the amount
     * and CNY.
     */
    private void pay(String cpOrderId, int money) throws Exception {
        BambooAnalytics.get().taEvent("bamboo_pay_success", new JSONObject()
                .put("cp_order_id", cpOrderId).put("money", money).put("currency", "CNY"));
    }

    /** The first record of this type, with this event name (track) or this property key (user_*). */
    public static ThinkingAnalyticsSDK.Record find(ThinkingAnalyticsSDK ta, String type, String name) {
        // Worked example: find(ta, "user_set", "vip") returns the first user_set record whose
        // properties contain vip. A track record matches through its event name, though either
        // test applies to any type.
        for (ThinkingAnalyticsSDK.Record record : ta.getRecords()) {
            if (record.type.equals(type) && (name == null || name.equals(record.eventName)
                    || record.properties.has(name))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Scans the whole record list and keeps the last match, or returns null when nothing matches.
     */
    private static ThinkingAnalyticsSDK.Record last(ThinkingAnalyticsSDK ta, String event) {
        ThinkingAnalyticsSDK.Record found = null;
        for (ThinkingAnalyticsSDK.Record record : ta.getRecords()) {
            if (event.equals(record.eventName)) {
                found = record;
            }
        }
        return found;
    }

    /**
     * Counts records of any type by exact event name.
     */
    private static int count(ThinkingAnalyticsSDK ta, String event) {
        int n = 0;
        for (ThinkingAnalyticsSDK.Record record : ta.getRecords()) {
            n += event.equals(record.eventName) ? 1 : 0;
        }
        return n;
    }

    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // getDeclaredField only sees fields declared on this exact class, not inherited ones.
        // Passing a null target writes a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
