/*
 * Drives the SDK's extend calls end to end against a local GameServerStub. scanQRCodeLogin opens a
 * ScanQrCodeFragment in a FragmentUIHostActivity; a decoded QR key is passed in by reflection; the
 * stub server's record then shows whether the other device's login was confirmed. setUp starts the
 * server, initialises the SDK on one activity and grants the camera permission, and the tests run
 * on a second activity. logIn stores a server token under "BambooToken", which tearDown
 * overwrites. The user-centre test swaps core.bridge for a ChannelSDK, feeds a hand-built
 * account.finish request into a WebMessageBridge, and restores the bridge in finally.
 */
package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import agreement.ui.CommonAlertDialog;
import agreement.ui.ScanQrCodeFragment;
import app.account.ViewIds;
import app.cps.PrefsStore;
import app.usercenter.AccountActions;
import app.usercenter.BridgeHandlers;

import bridge2.WebMessageBridge;

import com.renralix.gamesdk.AutoLoginTest;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.selteto.ui.manager.FragmentUIHostActivity;
import com.selteto.ui.webview.CommonWebViewActivity;
import com.selteto.ui.webview.WebViewHolder;
import com.welnevia.BambooAnalytics;
import com.welnevia.BambooChannelBase;
import com.welnevia.BambooCore;
import com.welnevia.renralix.ChannelSDK;

import dialogs.ConfirmDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import model.UserInfo;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sdk.resources.IdRes;
import server.GameServerStub;

/**
 * QR code login of another device, as the game starts it (extend "scanQRCodeLogin"): the scanner,
 * the server's QR code, the player's confirmation and the saved login; and the user-centre page
 * (extend "user_center") ending the session through its web bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class QrAndUserCenterTest {

    /**
     * Started on a fixed port for each test; tearDown stops it so the next setUp can bind the same
     * port again.
     */
    private GameServerStub server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SdkReset.freshSdk();
        server = GameServerStub.start(18765);
        // Init runs on a separate boot activity. The activity the tests drive is built afterwards,
        // so it is created with the SDK already initialised.
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission is granted on the application's shadow, so permission checks made from
        // any of the app's activities see it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
        // Overwrites the token that logIn stored, so a login does not carry into the next test.
        PrefsStore.putString2("BambooToken", "");
    }

    /** The player's login token, which the SDK keeps after the player logged in. */
    private int logIn() throws Exception {
        // adultAccount creates an account on the stub server. The token and user_id are read from
        // its response with AutoLoginTest.field, and the returned id is what the QR test expects
        // the server to record against the key.
        String user = AutoLoginTest.adultAccount(server, "player1");
        PrefsStore.putString2("BambooToken", AutoLoginTest.field(user, "token"));
        return Integer.parseInt(AutoLoginTest.field(user, "user_id"));
    }

    private ScanQrCodeFragment openScanner() {
        // The extend call starts the host page through the main looper, so the looper is idled
        // before the started intent is read.
        BambooCore.getInstance().callExtend(activity, "scanQRCodeLogin", "");
        ShadowLooper.idleMainLooper();
        Intent host = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentUIHostActivity.class.getName(), host.getComponent().getClassName());
        // Robolectric does not launch the activity from the intent by itself. The activity is
        // built from that intent so its fragment is created, and the looper is idled again so the
        // fragment transactions complete.
        FragmentUIHostActivity page = Robolectric.buildActivity(FragmentUIHostActivity.class, host).setup().get();
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScanQrCodeFragment) {
                return (ScanQrCodeFragment) fragment;
            }
        }
        throw new AssertionError("no scanner shown");
    }

    /** The camera decodes text from the code on the other device's screen. */
    private static void scan(ScanQrCodeFragment scanner, String text) throws Exception {
        // The method is fetched with getDeclaredMethod and made accessible. This skips the camera
        // and decoding and hands the key in as if it had been read from the code.
        Method decoded = ScanQrCodeFragment.class.getDeclaredMethod("onTextDecoded", String.class);
        decoded.setAccessible(true);
        decoded.invoke(scanner, text);
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown. Otherwise it reads the text from the toast's
        // custom view, through the SDK's toast text view id.
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(ViewIds.renralix_game_sdk_toast_tv)).getText().toString();
    }

    @Test
    public void scannedCodeIsConfirmedAndSaved() throws Exception {
        int userId = logIn();
        // The key is registered with the device name PC-Windows, which the confirm dialog is
        // expected to show.
        String key = server.addQrCode("PC-Windows");
        ScanQrCodeFragment scanner = openScanner();
        scan(scanner, key);
        // The dialog appears only after a round trip to the server, so the test polls instead of
        // idling once.
        AutoLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog && confirm.isShowing());
        assertTrue(((TextView) confirm.findViewById(IdRes.renralix_sdk_common_dialog_content))
                .getText().toString().contains("PC-Windows"));
        // qrCodeUser returns -1 while no user has confirmed the key, so scanning alone must not
        // confirm the login.
        assertEquals(-1, server.qrCodeUser(key));

        confirm.findViewById(IdRes.renralix_sdk_common_dialog_confirm).performClick();
        // Waits for both the server record and the dialog dismissal, since they happen at
        // different moments after the click.
        AutoLoginTest.waitFor(() -> server.qrCodeUser(key) != -1 && !confirm.isShowing());
        // After confirmation the server holds the logged-in user's id for the key, the expected
        // toast text is shown, and the scanner fragment has been removed.
        assertEquals(userId, server.qrCodeUser(key));
        assertEquals("登录成功", lastToast());
        assertFalse(confirm.isShowing());
        assertFalse(scanner.isAdded());
    }

    @Test
    public void expiredCodeOrNoLoginSavesNothing() throws Exception {
        // Not logged in: no scanner
        BambooCore.getInstance().callExtend(activity, "scanQRCodeLogin", "");
        ShadowLooper.idleMainLooper();
        // Without a login, no host activity is started; the toast is the only response.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("当前还没登录，需要登录后再扫码", lastToast());

        logIn();
        String key = server.addQrCode("PC-Windows");
        // The key exists but has expired, so the scan ends in an alert instead of a confirm
        // dialog.
        server.expireQrCode(key);
        ScanQrCodeFragment scanner = openScanner();
        scan(scanner, key);
        AutoLoginTest.waitFor(() -> expiredAlert(scanner) != null);
        CommonAlertDialog alert = expiredAlert(scanner);
        assertNotNull(alert);
        // The expired key still has no user recorded.
        assertEquals(-1, server.qrCodeUser(key));
    }

    /** The alert the scan failure opened over the scanner's page, or null. */
    private static CommonAlertDialog expiredAlert(ScanQrCodeFragment scanner) {
        // The alert is a fragment on the host activity's fragment manager, not a Dialog that
        // ShadowDialog tracks, so it is found by walking the fragments.
        for (Fragment fragment : scanner.requireActivity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommonAlertDialog) {
                return (CommonAlertDialog) fragment;
            }
        }
        return null;
    }

    /**
     * The user-centre page reports the session ended (account.finish): the game's logout listener
     * hears it and the page closes.
     */
    @Test
    public void userCenterPageFinishLogsTheAccountOut() throws Exception {
        BambooCore core = BambooCore.getInstance();
        // getInstance returns the same instance to every test, so the current bridge is saved and
        // restored in finally.
        BambooChannelBase channel = core.bridge;
        core.bridge = new ChannelSDK();
        List<String> events = new ArrayList<>();
        // Records which callback fires; the test expects exactly one entry, "logout".
        RenralixSdk.setLogoutListener(new RenralixSdk.LogoutListener() {
            @Override
            public void onSuccess() {
                events.add("logout");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        });
        UserInfo user = new UserInfo();
        user.setUserId("1001");
        // A current user is set so that the logout has a user to clear; getCurrentUser is checked
        // to be null afterwards.
        GameSDKImpl.get().setUserInfo(user);
        // The game's application starts the analytics the logout reports to.
        BambooAnalytics.get().getAnalyticsSdk().attachBaseContext(activity.getApplication());
        try {
            core.callExtend(activity, "user_center", "{\"url\":\"https://portal.studio.example/center\"}");
            Intent intent = shadowOf(activity).getNextStartedActivity();
            CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
            // Advances the main looper by 200 ms, so work the page posted with a delay runs before
            // the holder field is read.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Field holder = CommonWebViewActivity.class.getDeclaredField("holder");
            holder.setAccessible(true);
            WebView webView = ((WebViewHolder) holder.get(page)).getWebView();
            // Robolectric's WebView has no web messages (WebMessageBridge.create gives null): the
            // bridge is built as UserCenterBridge.create builds it and fed the page's message as
            // the WebView's listener would.
            Constructor<WebMessageBridge> make = WebMessageBridge.class.getDeclaredConstructor(WebView.class, String.class);
            make.setAccessible(true);
            // The second argument is the origin of the url given to user_center.
            WebMessageBridge bridge = make.newInstance(webView, "https://portal.studio.example");
            // AccountActions gets the callback token that the page was started with, and a handler
            // on the main looper. The looper is idled after the message so that work it posts runs
            // before the asserts.
            BridgeHandlers.INSTANCE.register(bridge, new AccountActions(page,
                    intent.getStringExtra("extra_callback_token"), new Handler(Looper.getMainLooper()), null));
            // The request must carry the bridge's own contextId, which is read by reflection, as a
            // page message would carry it.
            Field contextId = WebMessageBridge.class.getDeclaredField("contextId");
            contextId.setAccessible(true);
            Method incoming = WebMessageBridge.class.getDeclaredMethod("handleIncoming",
                    WebMessageCompat.class, JavaScriptReplyProxy.class);
            incoming.setAccessible(true);
            List<String> replies = new ArrayList<>();
            JavaScriptReplyProxy toPage = new JavaScriptReplyProxy() {
                @Override
                public void postMessage(String message) {
                    replies.add(message);
                }

                @Override
                public void postMessage(byte[] arrayBuffer) {
                }
            };
            // The message uses the bridge's request shape: version 2, type request, an id, the
            // contextId, the handler name account.finish, and a payload with an eventId and the
            // reason session_expired.
            JSONObject finish = new JSONObject().put("version", 2).put("type", "request").put("id", "p1")
                    .put("contextId", contextId.get(bridge)).put("name", "account.finish")
                    .put("payload", new JSONObject().put("eventId", "e1").put("reason", "session_expired"));
            // handleIntent is not used here; handleIncoming is called directly with the fake reply
            // proxy, so every reply the bridge posts lands in replies.
            incoming.invoke(bridge, new WebMessageCompat(finish.toString()), toPage);
            ShadowLooper.idleMainLooper();
            // The finish must lead to one logout event, a cleared current user, a first reply
            // whose data.accepted is true, and the page finishing.
            assertEquals(List.of("logout"), events);
            assertNull(GameSDKImpl.get().getCurrentUser());
            assertTrue(new JSONObject(replies.get(0)).getJSONObject("data").getBoolean("accepted"));
            assertTrue(page.isFinishing());
        } finally {
            // Restores the channel even when an assertion failed, so later tests see the original
            // bridge.
            core.bridge = channel;
        }
    }
}
