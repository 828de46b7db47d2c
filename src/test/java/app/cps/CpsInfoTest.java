/*
 * Robolectric tests of the install-channel path. Each test builds a throwaway APK zip, with or
 * without a channel properties file under META-INF, and wraps the application so its package code
 * path points at that zip. One test starts the analytics through AnalyticsTest, then checks the
 * channel in the super properties, the user_setOnce record, the prefs and the advert adapter. The
 * other calls CpsInfoUtil.initCpsInfo directly to check what happens to a saved channel.
 * GameServerStub runs around each test.
 */
package app.cps;

import static com.welnevia.AnalyticsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.welnevia.AnalyticsTest;
import com.welnevia.BambooAnalytics;
import com.welnevia.advert.taptap.TapTapAdvert;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * The channel of the install, read from the channel file in the APK's META-INF at application
 * start and kept in prefs, as it reaches the analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class CpsInfoTest {

    private GameServerStub server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = GameServerStub.start(18765);
        app = RuntimeEnvironment.getApplication();
        AnalyticsTest.freshAnalytics(app);
        // The adapter's event list is static, so it is cleared here to keep earlier tests' events
        // out of the last-event check.
        TapTapAdvert.events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The application context of an APK holding this channel file (null: none). */
    private Context apk(String channelFile) throws Exception {
        File zip = File.createTempFile("game", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An empty classes.dex entry is written first, so the zip holds at least one entry
            // even when channelFile is null.
            out.putNextEntry(new ZipEntry("classes.dex"));
            if (channelFile != null) {
                out.putNextEntry(new ZipEntry("META-INF/channel_renralix_info.properties"));
                out.write(channelFile.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getApplicationContext is overridden to return this wrapper, so code that calls it still
        // sees the zip's package code path and not the real application.
        return new ContextWrapper(app) {
            @Override
            public String getPackageCodePath() {
                return zip.getPath();
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Test
    public void channelFileReachesAnalytics() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The file sets cps_group and cps_id. The asserts below show that cps_id appears under the
        // key cps, and that cps_group_sub takes the group's value when the file gives none.
        ThinkingAnalyticsSDK ta = AnalyticsTest.startSdk(apk("cps_group=huawei\ncps_id=hw_77\n"), activity);

        JSONObject registered = ta.getSuperProperties();
        assertEquals("huawei", registered.getString("cps_group"));
        assertEquals("hw_77", registered.getString("cps"));
        assertEquals("huawei", registered.getString("cps_group_sub"));
        // An event sent after start, so the user_setOnce check and the adapter check see what one
        // of the caller's own events produces.
        BambooAnalytics.get().taEvent("bamboo_role_enter", new JSONObject()
                .put("server_id", "s1").put("role_level", "9"));
        JSONObject once = find(ta, "user_setOnce", "cps_group").properties;
        assertEquals("hw_77", once.getString("cps"));
        assertEquals("huawei", once.getString("cps_group"));
        // The channel id is also saved in prefs under cps_info_cps; the second test sets and
        // clears this same key.
        assertEquals("hw_77", PrefsStore.getPrefs(app).getString("cps_info_cps", ""));
        // The optional adapter loaded by name gets the caller's events too.
        assertTrue(TapTapAdvert.events.toString(), TapTapAdvert.events.get(TapTapAdvert.events.size() - 1)
                .startsWith("bamboo_role_enter "));
    }

    @Test
    public void savedChannelIsKeptWithoutNewAttributionAndClearedWithoutChannelFile() throws Exception {
        // commit writes synchronously, unlike apply, so the saved channel is in prefs before
        // initCpsInfo reads it.
        PrefsStore.getPrefs(app).edit().putString("cps_info_cps", "tt_119")
                .putString("cps_info_cps_group", "tt").putString("cps_info_cps_group_sub", "tt").commit();
        // A tt build whose ad SDK resolves no channel keeps the saved one.
        CpsInfoUtil.initCpsInfo(apk("cps_group=tt\n"));
        assertEquals("tt_119", CpsInfoUtil.getCachedInfo().getCps());
        assertEquals("tt", CpsInfoUtil.getCachedInfo().getCpsGroup());

        // With no channel file at all, both the cached info and the saved prefs are emptied,
        // unlike the case above with a file that carries only a group.
        CpsInfoUtil.initCpsInfo(apk(null));
        assertEquals("", CpsInfoUtil.getCachedInfo().getCps());
        assertEquals("", PrefsStore.getPrefs(app).getString("cps_info_cps", ""));
    }
}
