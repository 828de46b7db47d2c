package share;

import static org.junit.Assert.assertEquals;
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

import app.account.SdkManager;

import com.bilibili.bplus.followingshare.ShareTransFormActivity;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        Integer code;
        String message;
        int calls;

        @Override
        public void onResult(int code, String message) {
            this.code = code;
            this.message = message;
            calls++;
        }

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
        SdkManager.getInstance().getModuleManager().initApplication(boot.getApplication());
        controller = Robolectric.buildActivity(Activity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        DouYinOpenApi.setTestClientReady(false);
    }

    private static Result share(Activity activity, String platform, String type, String image) {
        ShareContent request = new ShareContent.ShareContentBuilder()
                .setTitle(platform).setMessage(type).setCaption(image).setImageUrl("hello").build();
        Result result = new Result();
        assertTrue(ShareExtendManager.sharePlatform(activity, request, result));
        return result;
    }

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
        // Only the Douyin key is configured; TapTap and Bilibili need no key.
        assertEquals(Arrays.asList(SharePlatform.DOUYIN, SharePlatform.TAPTAP, SharePlatform.BILIBILI),
                ShareExtendManager.getSupportedPlatforms());
    }

    @Test
    public void rejectedRequestsFailWithMinusOne() throws Exception {
        Activity activity = startSdk();
        // no platform / type
        Result empty = share(activity, "", "", null);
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
        DouYinOpenApi.setTestClientReady(true);
        File image = writeImage(activity);

        // The one FileProvider authority serves the share cache.
        Uri uri = FileProvider.getUriForFile(activity,
                "com.renralix.gamesdk.selteto.share.fileprovider", image);
        assertEquals("content", uri.getScheme());

        // Douyin answers "cancelled"
        Result cancelled = share(activity, "douyin", "image", image.getAbsolutePath());
        waitForLaunch(cancelled);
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
        Activity host = Robolectric.buildActivity(ShareTransFormActivity.class, transform).setup().get();
        Intent toBilibili = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("tv.danmaku.bili", toBilibili.getPackage());
        // the image goes as a content URI of the share FileProvider
        assertEquals("com.renralix.gamesdk.selteto.share.fileprovider",
                toBilibili.getClipData().getItemAt(0).getUri().getAuthority());
        shadowOf(host).receiveResult(toBilibili, 1, null);
        assertEquals(0, bilibili.await());
    }

    /** Lets the background preparation reach the Douyin launch (no result yet). */
    private static void waitForLaunch(Result result) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(null, result.code);
    }

    private static Intent answer(int errorCode) {
        Share.Response response = new Share.Response();
        response.errorCode = errorCode;
        Bundle extras = new Bundle();
        response.toBundle(extras);
        return new Intent().putExtras(extras);
    }
}
