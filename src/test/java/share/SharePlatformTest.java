/*
 * Robolectric tests for platform sharing through ShareExtendManager, the legacy share handlers and
 * BambooCore's share entry points. startSdk resets the SDK and FileProvider's static cache,
 * initialises the SDK and its modules and builds the activity a test shares from. Each share
 * collects its answer in a Result, whose await polls the main looper until a code arrives.
 * Platform apps are faked by installing packages and signatures in the shadow package manager, and
 * their answers are delivered through handleIntent, entry activities or onActivityResult. The
 * codes seen are 0 shared, -1 rejected, -2 cancelled, -3 not installed or unusable and -4 activity
 * gone.
 */
package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import app.account.AppConfig;
import app.account.SdkManager;
import app.share.sina.SinaShare;
import app.wechat.WeChatSessionShare;
import app.wechat.WeChatTimelineShare;

import callback.EventSink;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.ShareParamText;
import com.base.socializelib.share.shareparam.ShareParamWebPage;
import com.bilibili.bplus.followingshare.ShareTransFormActivity;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.renralix.gamesdk.AutoLoginTest;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.selteto.share.provider.douyin.official.DouyinEntryProxyActivity;
import com.selteto.share.provider.wechat.official.WechatEntryProxyActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;
import com.welnevia.BambooCore;
import com.welnevia.WelneVia;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Platform share through ShareExtendManager, as a game calls it: supported platforms, the
 * rejected requests, platforms not installed, and one Douyin share that Douyin answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePlatformTest {

    /** Records the one result a share delivers. */
    static final class Result implements ShareCallback {
        /**
         * Stays null until a result arrives, which lets tests assert that nothing has answered
         * yet.
         */
        Integer code;
        String message;
        /**
         * Counts deliveries so a test can check a share answered only once.
         */
        int calls;

        @Override
        public void onResult(int code, String message) {
            this.code = code;
            this.message = message;
            calls++;
        }

        /**
         * Polls for up to 5 s of wall time, idling the main looper every 10 ms because results are
         * posted to it; it fails if no code arrived.
         */
        int await() throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (code == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertNotNull("no share result", code);
            return code;
        }
    }

    private ActivityController<Activity> controller;

    private Activity startSdk() throws Exception {
        SdkReset.freshSdk();
        // FileProvider keeps each authority's roots in a static cache; every test has its own
        // data directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        // The module manager is initialised too, so the share modules exist before sharing.
        SdkManager.getInstance().getModuleManager().initApplication(boot.getApplication());
        // The controller is kept so a test can destroy the activity while a share waits.
        controller = Robolectric.buildActivity(Activity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // The test-client flag is static, so it is turned off after every test.
        DouYinOpenApi.setTestClientReady(false);
    }

    private static Result share(Activity activity, String platform, String type, String image) {
        return share(activity, platform, type, image, "hello");
    }

    /**
     * The builder's fields carry the test inputs: platform in title, content type in message,
     * image path in caption and text in image URL. sharePlatform must return true even for
     * requests that later fail; the failure arrives through the callback.
     */
    private static Result share(Activity activity, String platform, String type, String image, String text) {
        ShareContent request = new ShareContent.ShareContentBuilder()
                .setTitle(platform).setMessage(type).setCaption(image).setImageUrl(text).build();
        Result result = new Result();
        assertTrue(ShareExtendManager.sharePlatform(activity, request, result));
        return result;
    }

    /**
     * Writes an 8 by 8 PNG to the activity's files directory; each call overwrites the same file.
     */
    private static File writeImage(Activity activity) throws Exception {
        File file = new File(activity.getFilesDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void supportedPlatformsFollowTheConfiguredKeys() throws Exception {
        startSdk();
        // Only the Douyin and Weibo keys are configured; TapTap and Bilibili need no key.
        assertEquals(Arrays.asList(SharePlatform.DOUYIN, SharePlatform.WEIBO, SharePlatform.TAPTAP,
                SharePlatform.BILIBILI), ShareExtendManager.getSupportedPlatforms());
    }

    @Test
    public void rejectedRequestsFailWithMinusOne() throws Exception {
        Activity activity = startSdk();
        // no platform / type
        Result empty = share(activity, "", "", null);
        // An empty platform and type are refused with -1.
        assertEquals(-1, empty.await());
        // TapTap takes no text
        assertEquals(-1, share(activity, "taptap", "text", null).await());
        // an unknown content type
        assertEquals(-1, share(activity, "douyin", "audio", null).await());
    }

    @Test
    public void platformsNotInstalledAnswerMinusThree() throws Exception {
        Activity activity = startSdk();
        String image = writeImage(activity).getAbsolutePath();
        // No app is installed, so every platform answers -3 and only once.
        for (String platform : new String[] {"wechat_session", "wechat_timeline", "qq", "qzone",
                "weibo", "douyin", "taptap", "bilibili"}) {
            Result result = share(activity, platform, "image", image);
            assertEquals(platform, -3, result.await());
            assertEquals(1, result.calls);
        }
    }

    @Test
    public void douyinShareIsAnsweredThroughHandleIntent() throws Exception {
        Activity activity = startSdk();
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = "com.ss.android.ugc.aweme";
        shadowOf(activity.getPackageManager()).installPackage(douyin);
        // Marks the Douyin SDK's client as usable so the share reaches the launch step.
        DouYinOpenApi.setTestClientReady(true);
        File image = writeImage(activity);

        // The one FileProvider authority serves the share cache.
        Uri uri = FileProvider.getUriForFile(activity,
                "com.renralix.gamesdk.selteto.share.fileprovider", image);
        // The image must be served as a content URI through this authority, not as a file path.
        assertEquals("content", uri.getScheme());

        // Douyin answers "cancelled"
        Result cancelled = share(activity, "douyin", "image", image.getAbsolutePath());
        waitForLaunch(cancelled);
        // handleIntent returns true when it takes a Douyin answer; a cancel maps to -2.
        assertTrue(ShareExtendManager.handleIntent(activity, answer(Share.Response.ERROR_CANCEL)));
        assertEquals(-2, cancelled.await());

        // Douyin answers "shared"
        Result shared = share(activity, "douyin", "image", image.getAbsolutePath());
        waitForLaunch(shared);
        assertTrue(ShareExtendManager.handleIntent(activity, answer(Share.Response.ERROR_OK)));
        assertEquals(0, shared.await());

        // The game's activity goes away before Douyin answers
        Result gone = share(activity, "douyin", "image", image.getAbsolutePath());
        waitForLaunch(gone);
        // Destroying the activity while the share waits ends it with -4.
        controller.pause().stop().destroy();
        assertEquals(-4, gone.await());
    }

    @Test
    public void installedAppsAnswerThroughTheirClients() throws Exception {
        Activity activity = startSdk();
        String image = writeImage(activity).getAbsolutePath();
        for (String pkg : new String[] {"com.ss.android.ugc.aweme", "com.taptap", "tv.danmaku.bili"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // a Bilibili version that takes dynamic shares
            info.applicationInfo.metaData = new Bundle();
            // The metadata is needed only by the Bilibili package; the other two ignore it.
            info.applicationInfo.metaData.putInt("tv.danmaku.bili_dynamic_share_version", 1);
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        // Douyin's SDK finds no client it can talk to
        assertEquals(-3, share(activity, "douyin", "image", image).await());
        // TapTap has no client id / token in the config
        assertEquals(-1, share(activity, "taptap", "image", image).await());

        // Bilibili: the share goes through ShareTransFormActivity to the Bilibili app, which
        // answers 1 (shared)
        Result bilibili = share(activity, "bilibili", "image", image);
        waitForLaunch(bilibili);
        Intent transform = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareTransFormActivity.class.getName(), transform.getComponent().getClassName());
        // The transform activity is started with the captured intent and forwards the share to
        // Bilibili for a result.
        Activity host = Robolectric.buildActivity(ShareTransFormActivity.class, transform).setup().get();
        Intent toBilibili = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("tv.danmaku.bili", toBilibili.getPackage());
        // the image goes as a content URI of the share FileProvider
        assertEquals("com.renralix.gamesdk.selteto.share.fileprovider",
                toBilibili.getClipData().getItemAt(0).getUri().getAuthority());
        // Bilibili's result code 1 becomes 0, shared.
        shadowOf(host).receiveResult(toBilibili, 1, null);
        assertEquals(0, bilibili.await());
    }

    /**
     * A null signature installs the package without signatures.
     */
    private static void install(Activity activity, String pkg, android.content.pm.Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        if (signature != null) {
            info.signatures = new android.content.pm.Signature[] {signature};
        }
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** The activity the share opened for a result, once the background preparation is done. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult launched(Activity activity)
            throws Exception {
        // A one-element array lets the lambda store the intent it found.
        org.robolectric.shadows.ShadowActivity.IntentForResult[] started = {null};
        AutoLoginTest.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertNotNull("nothing opened", started[0]);
        return started[0];
    }

    @Test
    public void wechatShareIsAnsweredThroughTheEntryActivity() throws Exception {
        Activity activity = startSdk();
        AppConfig.getInstance().wxAppId = "wx_test_app";
        // WeChat's own signing certificate, which the WeChat SDK checks
        install(activity, "com.tencent.mm", new android.content.pm.Signature(WECHAT_CERT));
        // no text to share
        assertEquals(-1, share(activity, "wechat_session", "text", null, null).await());

        Result shared = share(activity, "wechat_session", "text", null, "hello");
        Intent toWechat = null;
        // The WeChat launch is started from the application, not the activity, so the application
        // shadow is polled, up to 100 times with 10 ms sleeps.
        for (int i = 0; i < 100 && toWechat == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            toWechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
        WechatEntryProxyActivity entry = Robolectric.buildActivity(WechatEntryProxyActivity.class).create().get();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // The response carries the transaction from the outgoing intent so it matches the pending
        // share.
        resp.transaction = toWechat.getStringExtra("_wxapi_basereq_transaction");
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        entry.onResp(resp);
        assertEquals(0, shared.await());
        // The entry activity finishes itself after passing the answer on.
        assertTrue(entry.isFinishing());

        // the player backs out of WeChat's timeline page
        Result cancelled = share(activity, "wechat_timeline", "text", null, "hello");
        waitForLaunch(cancelled);
        // The timeline share's answer is sent with no transaction and still reaches the waiting
        // share as -2.
        resp.transaction = null;
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WechatEntryProxyActivity.class).create().get().onResp(resp);
        assertEquals(-2, cancelled.await());
    }

    @Test
    public void qqAndQzoneAnswerThroughTheActivityResult() throws Exception {
        Activity activity = startSdk();
        AppConfig.getInstance().qqAppId = "1101234567";
        install(activity, "com.tencent.mobileqq", null);
        String image = writeImage(activity).getAbsolutePath();
        // A test result is set in the QQ SDK; it is cleared in finally together with the app id.
        Tencent.setTestResult(new JSONObject());
        try {
            Result qq = share(activity, "qq", "image", image);
            org.robolectric.shadows.ShadowActivity.IntentForResult toQq = launched(activity);
            assertEquals("com.tencent.mobileqq", toQq.intent.getPackage());
            // QQ answers to the game's activity, which passes the result to the SDK
            BambooCore.getInstance().onActivityResult(activity, toQq.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("key_response", "{\"ret\":0}"));
            assertEquals(0, qq.await());

            Result qzone = share(activity, "qzone", "image", image);
            // A cancelled result with no data becomes -2.
            BambooCore.getInstance().onActivityResult(activity, launched(activity).requestCode,
                    Activity.RESULT_CANCELED, null);
            assertEquals(-2, qzone.await());
        } finally {
            Tencent.setTestResult(null);
            AppConfig.getInstance().qqAppId = "";
        }
    }

    @Test
    public void weiboAnswersThroughTheActivityResult() throws Exception {
        Activity activity = startSdk();
        weiboReady(activity);

        Result weibo = share(activity, "weibo", "image", writeImage(activity).getAbsolutePath());
        org.robolectric.shadows.ShadowActivity.IntentForResult toWeibo = launched(activity);
        BambooCore.getInstance().onActivityResult(activity, toWeibo.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("_weibo_resp_errcode", 0));
        assertEquals(0, weibo.await());
    }

    /** The old share handlers report to their listener: WeChat through its entry activity. */
    @Test
    public void legacyWeChatAndWeiboSharesReachTheirListener() throws Exception {
        Activity activity = startSdk();
        AppConfig.getInstance().wxAppId = "wx_test_app";
        install(activity, "com.tencent.mm", new android.content.pm.Signature(WECHAT_CERT));
        weiboReady(activity);
        List<String> results = new ArrayList<>();
        ShareLisener listener = new ShareLisener() {
            @Override
            public void onSuccess(String platform, int code) {
                results.add(platform + ":" + code);
            }

            @Override
            public void onFailure(String platform, int code, String message) {
                results.add(platform + ":" + code);
            }

            @Override
            public void onCancel(String platform, int code) {
                results.add(platform + ":" + code);
            }
        };
        // empty content
        new WeChatSessionShare(activity, new SocializeConfig()).share(new ShareParamText("t", "", null), listener);
        assertEquals(List.of("WEIXIN:202"), results);

        new WeChatTimelineShare(activity, new SocializeConfig()).share(new ShareParamText("t", "hi", null), listener);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Robolectric.buildActivity(WechatEntryProxyActivity.class).create().get().onResp(resp);
        // 200 is a success for the timeline, reported under its own platform name.
        assertEquals(List.of("WEIXIN:202", "WEIXIN_CIRCL:200"), results);

        SinaShare sina = new SinaShare(activity, new SocializeConfig());
        sina.share(new ShareParamText("t", "hi", "https://example.com"), listener);
        org.robolectric.shadows.ShadowActivity.IntentForResult toWeibo = weiboOpened(activity);
        // the share page passes the result on: the player backed out of Weibo
        sina.onActivityResult(activity, toWeibo.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("_weibo_resp_errcode", 1), null);
        assertEquals(List.of("WEIXIN:202", "WEIXIN_CIRCL:200", "SINA:201"), results);

        // A web page without a thumbnail goes to Weibo as text and URL, and reports no failure.
        sina.share(new ShareParamWebPage("t", "hi", "https://example.com", null), listener);
        toWeibo = weiboOpened(activity);
        sina.onActivityResult(activity, toWeibo.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("_weibo_resp_errcode", 0), null);
        assertEquals(List.of("WEIXIN:202", "WEIXIN_CIRCL:200", "SINA:201", "SINA:200"), results);
    }

    /** The Weibo page that the old share handler opens 300 ms later; the clock is moved past that. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult weiboOpened(Activity activity) {
        org.robolectric.shadows.ShadowActivity.IntentForResult toWeibo = null;
        for (int i = 0; i < 100 && toWeibo == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            toWeibo = shadowOf(activity).getNextStartedActivityForResult();
        }
        return toWeibo;
    }

    /** Weibo installed, and its SDK registered. */
    private static void weiboReady(Activity activity) throws Exception {
        install(activity, "com.sina.weibo", null);
        // the Weibo SDK finds the Weibo app by its SDK service
        android.content.ComponentName service = new android.content.ComponentName("com.sina.weibo", "com.sina.weibo.SdkService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        android.content.IntentFilter filter = new android.content.IntentFilter("com.sina.weibo.action.sdkidentity");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, filter);
        // The Weibo SDK counts as registered once Weibo's server answered its visitor login (not
        // reachable here): its registration flag and app info are set as that answer leaves them.
        Field registered = Class.forName("com.sina.weibo.sdk.a").getDeclaredField("a");
        registered.setAccessible(true);
        registered.setBoolean(null, true);
        Field authInfo = Class.forName("com.sina.weibo.sdk.a").getDeclaredField("b");
        authInfo.setAccessible(true);
        authInfo.set(null, new com.sina.weibo.sdk.auth.AuthInfo(activity, "test_weibo_key",
                "https://api.weibo.com/oauth2/default.html", ""));
    }

    @Test
    public void initShareAndTheDouyinEntryActivity() throws Exception {
        Activity activity = startSdk();
        List<String> replies = new ArrayList<>();
        WelneVia.getInstance().setExtendsListener(new EventSink() {
            @Override
            public void onSuccess(String modName, String data) {
                // Each reply is recorded as the module name, a space and the data.
                replies.add(modName + " " + data);
            }

            @Override
            public void onFail(String modName, String msg) {
                replies.add(modName + " fail " + msg);
            }
        });
        BambooCore.getInstance().callExtend(activity, "init_share", "");
        assertEquals(1, replies.size());
        // The first 11 characters, "init_share" and its space, are cut off so the rest parses as
        // JSON with code 0.
        assertTrue(replies.get(0), replies.get(0).startsWith("init_share ")
                && new JSONObject(replies.get(0).substring(11)).getInt("code") == 0);

        install(activity, "com.ss.android.ugc.aweme", null);
        DouYinOpenApi.setTestClientReady(true);
        Result shared = share(activity, "douyin", "image", writeImage(activity).getAbsolutePath());
        waitForLaunch(shared);
        // an intent that is no share answer changes nothing
        assertFalse(ShareExtendManager.handleIntent(activity, new Intent("other")));
        BambooCore.getInstance().onNewIntent(activity, new Intent("other"));
        ShadowLooper.idleMainLooper();
        assertEquals(null, shared.code);
        // Douyin answers through its entry activity
        DouyinEntryProxyActivity entry = Robolectric.buildActivity(DouyinEntryProxyActivity.class,
                answer(Share.Response.ERROR_OK)).create().get();
        assertEquals(0, shared.await());
        assertTrue(entry.isFinishing());
    }

    /** A game share Douyin does not take (a link) goes to the channel's own share. */
    @Test
    public void gameShareDouyinDoesNotTakeFallsBackToTheChannel() throws Exception {
        Activity activity = startSdk();
        List<String> shared = new ArrayList<>();
        BambooCore core = BambooCore.getInstance();
        // The real bridge is kept and restored in finally, because core is shared by later tests.
        com.welnevia.BambooChannelBase channel = core.bridge;
        core.bridge = new com.welnevia.BambooChannelBase() {
            public void init(Activity a, app.account.JsonResultCallback c) { }
            public void login(Activity a, String name, int type) { }
            public void acceptAgreement(Activity a) { }
            public void pay(Activity a, model.OrderInfo o, model.RoleInfo r) { }
            public void logout(Activity a, boolean now, boolean dialog) { }
            public void exit(Activity a) { }
            public com.welnevia.FeatureFlags hasSupport() { return null; }
            @Override
            public void shared(Activity a, app.account.ShareContent c, app.account.ShareCallback cb) {
                // Records the content type the channel received.
                shared.add(c.getType());
            }
        };
        try {
            // A null callback is passed; the test checks only that the link reached the channel.
            core.share(activity, app.account.ShareContent.builder()
                    .setLink(new app.account.ShareContent.LinkContent()).build(), null);
            assertEquals(List.of("link"), shared);
        } finally {
            core.bridge = channel;
        }
    }

    /** WeChat's signing certificate (hex), as the WeChat SDK knows it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /** Lets the background preparation reach the Douyin launch (no result yet). */
    private static void waitForLaunch(Result result) throws InterruptedException {
        // Fifty rounds of idling and 10 ms sleeps, about half a second, let the background work
        // reach the launch; the share must still have no result.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(null, result.code);
    }

    /**
     * Builds the intent a Douyin answer arrives in: the response is written into a Bundle and
     * added as extras, the form handleIntent and the entry activity read.
     */
    private static Intent answer(int errorCode) {
        Share.Response response = new Share.Response();
        response.errorCode = errorCode;
        Bundle extras = new Bundle();
        response.toBundle(extras);
        return new Intent().putExtras(extras);
    }
}
