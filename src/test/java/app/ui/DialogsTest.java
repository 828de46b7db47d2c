/*
 * Opens the SDK's dialogs through BambooCore.callExtend and QrLoginHelper as a game would, then
 * drives them with Robolectric shadows. Permission results are fed back by hand, started intents
 * are turned into real host activities, and the answers sent to the game are read from a recording
 * extends listener. setUp resets the SDK, initialises it and installs that listener, so every test
 * starts with an empty replies list. The host helper links a call on the game activity to the
 * FragmentUIHostActivity the SDK starts, so tests that expect a host must call it before they look
 * for fragments.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import agreement.ui.CommonAlertDialog;
import agreement.ui.ScanQrCodeFragment;

import app.qrlogin.QrLoginHelper;

import callback.EventSink;

import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.selteto.ui.manager.FragmentUIHostActivity;
import com.welnevia.BambooCore;
import com.welnevia.BambooViewIds;
import com.welnevia.WelneVia;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import sdk.resources.IdRes;

/**
 * The SDK's dialogs as their callers open them: the notification ask and its settings guide (the
 * game's extend "reqxNotification"), the QR scanner in its own host, the QR login's alert, and
 * the mobile-data question of the background download (MessageDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * Every answer the SDK sends to the game, in order: "key data" on success, "key fail msg" on
     * failure.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkReset.freshSdk();
        RenralixSdk.init(Robolectric.buildActivity(Activity.class).setup().get(), "test_channel", (type, result) -> { });
        WelneVia.getInstance().setExtendsListener(new EventSink() {
            @Override
            public void onSuccess(String key, String data) {
                replies.add(key + " " + data);
            }

            @Override
            public void onFail(String key, String msg) {
                replies.add(key + " fail " + msg);
            }
        });
    }

    /**
     * Builds an activity of the given type and takes it through setup; plain Activity and
     * FragmentActivity lead the SDK down different paths in the tests below.
     */
    private static <T extends Activity> T game(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Builds the host activity the SDK started from the game, as the system would. */
    private static FragmentUIHostActivity host(Activity game) {
        // Idles first so the SDK's start of the host has run before the intent is read. Fails if
        // the next started activity is not FragmentUIHostActivity.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(FragmentUIHostActivity.class.getName(), started.getComponent().getClassName());
        // Built from the very intent the game started, so the host gets the extras the SDK put
        // into it.
        FragmentUIHostActivity host = Robolectric.buildActivity(FragmentUIHostActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return host;
    }

    @Test
    public void refusedNotificationsThenTheGuideOpensTheSettings() {
        Activity game = game(Activity.class);
        BambooCore.getInstance().callExtend(game, "reqxNotification", "");
        // The system asks through the SDK's platform fragment; the player refuses.
        Intent ask = shadowOf(game).getNextStartedActivity();
        // Feeds back the result the platform permission screen would send, with denied as the only
        // answer.
        shadowOf(game).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{NOTIFY})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        ShadowLooper.idleMainLooper();
        // A refusal is reported with isShow 1; a grant gives isShow 0 in the next test.
        assertEquals(List.of("reqxNotification {\"isShow\":\"1\"}"), replies);

        // Asked again, the system would show nothing: the SDK's guide leads to the settings.
        BambooCore.getInstance().callExtend(game, "reqxNotification", "");
        // The second ask goes through a started host, where the guide is a DialogFragment under
        // the tag PermissionGuideDialog.
        FragmentUIHostActivity host = host(game);
        DialogFragment guide = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("PermissionGuideDialog");
        guide.requireView().findViewById(IdRes.btn_positive).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(host).getNextStartedActivity();
        // The positive button opens this package's notification settings and finishes the host.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(game.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void grantedNotificationsAreReported() {
        FragmentActivity game = game(FragmentActivity.class);
        BambooCore.getInstance().callExtend(game, "reqxNotification", "");
        ShadowLooper.idleMainLooper();
        // On a FragmentActivity the permission is requested from the game activity itself, and no
        // other activity is started for the ask.
        ShadowActivity.PermissionsRequest ask = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{NOTIFY}, ask.requestedPermissions);

        // The grant is made in the shadow application as well as in the results passed to the
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFY);
        game.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("reqxNotification {\"isShow\":\"0\"}"), replies);
    }

    @Test
    public void qrScannerOpensInItsOwnHostAndClosesWithoutTheCamera() {
        app.cps.PrefsStore.putString2("BambooToken", "token-1");
        FragmentActivity game = game(FragmentActivity.class);
        BambooCore.getInstance().callExtend(game, "scanQRCodeLogin", "");
        // Forced into the SDK's host even over a FragmentActivity.
        FragmentUIHostActivity host = host(game);
        assertTrue(host.getSupportFragmentManager().getFragments().get(0) instanceof ScanQrCodeFragment);

        // The scanner asks the host for the camera; a refusal finishes the host.
        ShadowActivity.PermissionsRequest ask = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.requestedPermissions);
        host.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(host.isFinishing());
    }

    @Test
    public void alertRunsTheTappedButtonThenCloses() {
        FragmentActivity game = game(FragmentActivity.class);
        // Each action returns Unit.INSTANCE because the callbacks are Kotlin functions that return
        // Unit.
        CommonAlertDialog alert = CommonAlertDialog.Companion.create("扫码失败，请刷新二维码后重试",
                "重试", () -> { replies.add("retry"); return Unit.INSTANCE; },
                "取消", () -> { replies.add("cancel"); return Unit.INSTANCE; }, null, false, false);
        // The alert is placed in the game activity, and the call must report true.
        assertTrue(QrLoginHelper.INSTANCE.showHostFragment(game, alert, false, -1));
        ShadowLooper.idleMainLooper();
        View view = alert.requireView();
        assertEquals("扫码失败，请刷新二维码后重试", ((TextView) view.findViewById(IdRes.tv_message)).getText().toString());

        // Only the tapped button's action runs, and the alert is removed after it.
        view.findViewById(IdRes.btn_negative).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("cancel"), replies);
        assertFalse(alert.isAdded());
    }

    @Test
    public void mobileDataQuestionExitLeavesTheGamePage() {
        // Makes the active network cellular, so the background download asks before it uses mobile
        // data.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), cellular);
        Activity game = game(Activity.class);
        // The download list is a JSON array of objects, each with a url.
        BambooCore.getInstance().callExtend(game, "backgroundDownload", "[{\"url\":\"http://127.0.0.1:9/pack.bin\"}]");
        ShadowLooper.idleMainLooper();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof MessageDialog && asked.isShowing());

        // The cancel button closes the question and also finishes the game activity.
        asked.findViewById(BambooViewIds.bamboo_core_dialog_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(asked.isShowing());
        assertTrue(game.isFinishing());
    }
}
