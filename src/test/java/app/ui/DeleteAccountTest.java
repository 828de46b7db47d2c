/*
 * Robolectric tests that open BambooCore's account pages (delete account, referrer or inherit
 * code, loading popup) as platform fragments in android.R.id.content of a plain Activity. Each
 * test presses buttons, moves the main looper clock and then checks button text, dialogs, toasts
 * and which fragment remains. setUp resets the SDK and initialises it on a separate boot activity,
 * then keeps a controller for the activity under test so a test can drive its lifecycle. The erase
 * tests log a player in against a GameServerStub on port 18765 and use ended() to ask that stub
 * whether the token still works.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.mibelix.game.UnityHostTest;
import com.renralix.gamesdk.AutoLoginTest;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.welnevia.BambooApplication;
import com.welnevia.BambooCore;
import com.welnevia.BambooStringResources;
import com.welnevia.BambooViewIds;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.GameServerStub;

/**
 * Account pages that BambooCore's web-view helper opens: delete account (the confirm button stays
 * locked through the countdown, then asks again before erasing), the referrer code and the
 * loading popup.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    private Activity activity;
    /**
     * Kept beside activity so a test can pause, stop, restart and resume the same instance while
     * its page stays attached.
     */
    private org.robolectric.android.controller.ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        // The SDK is reset before init so state from an earlier test does not carry over; init
        // runs on a throwaway boot activity and its result listener ignores every callback.
        SdkReset.freshSdk();
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Plain text toasts are read directly; a toast built from a custom view has no plain text
     * (null), so its TextView is read instead. With no toast at all, getLatestToast() is null and
     * the call throws.
     */
    private static String toast() {
        if (ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast().toString();
        }
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(app.account.ViewIds.renralix_game_sdk_toast_tv)).getText().toString();
    }

    @Test
    public void confirmIsLockedThroughTheCountdownThenErasing() {
        // No signed-in user: the erase request fails at once.
        BambooCore.getInstance().userInfo = null;
        BambooCore.getInstance().getWebViewHelper().showDeleteAccountPage(activity);
        ShadowLooper.idleMainLooper();
        android.app.Fragment page = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof DeleteAccountFragment);
        Button confirm = page.getView().findViewById(BambooViewIds.bamboo_core_delete_confirm);

        // Three seconds of looper time pass, and the locked button is expected to show the
        // countdown format filled with 7.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(String.format(activity.getString(BambooStringResources.bamboo_core_sdk_delete_account_count_down), 7),
                confirm.getText().toString());
        confirm.performClick();
        // A click during the countdown must not open the confirm dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Leaving the app and coming back goes on with the countdown.
        controller.pause().stop();
        controller.restart().resume();

        // Another ten seconds pass, thirteen in all, so the countdown has ended across the pause
        // and resume and the button shows the plain delete label.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(activity.getString(BambooStringResources.bamboo_core_sdk_delete_account), confirm.getText().toString());
        confirm.performClick();
        // The second question appears only now; its positive button starts the erase, which fails
        // at once because userInfo is null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The expected text is the fixed message the SDK shows when it has no user to erase.
        assertEquals("获取用户信息失败，请退出重试", toast());
        // The page stays, so the user can leave it.
        page.getView().findViewById(BambooViewIds.bamboo_core_delete_cancel).performClick();
        ShadowLooper.idleMainLooper();
        // The cancel button removes the page, so nothing is left in the content container.
        assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    @Config(application = BambooApplication.class)
    public void erasingTheEngineUserLeavesThePageAndEndsTheAccount() throws Exception {
        // false: the test waits on the page for the server's answer.
        eraseTheEngineUser(false);
    }

    @Test
    @Config(application = BambooApplication.class)
    public void leavingThePageBeforeTheEraseAnswersStillEndsTheAccount() throws Exception {
        // true: the page is closed right after confirming, before the answer arrives.
        eraseTheEngineUser(true);
    }

    /**
     * Shared body of both erase tests. It logs in through the engine path, passes the countdown,
     * confirms twice and then checks that no page is shown and that the server rejects the old
     * token. The finally block stops the stub server and restores the channel even when an
     * assertion fails, since port 18765 is reused by other tests.
     */
    private void eraseTheEngineUser(boolean leaveAtOnce) throws Exception {
        UnityHostTest.freshChannelSdk();
        GameServerStub server = GameServerStub.start(18765);
        try {
            UnityHostTest.engineLogin(activity, AutoLoginTest.adultAccount(server, "player1"));
            // The token is read before the erase, because the account's user info may be gone once
            // it ends.
            String token = BambooCore.getInstance().getUserInfo().getToken();
            BambooCore.getInstance().getWebViewHelper().showDeleteAccountPage(activity);
            // Ten seconds of looper time get past the countdown, so the confirm button opens the
            // dialog.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
            android.app.Fragment page = activity.getFragmentManager().findFragmentById(android.R.id.content);
            page.getView().findViewById(BambooViewIds.bamboo_core_delete_confirm).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (leaveAtOnce) {
                // The player leaves before the answer, which then reaches the page that is gone.
                page.getView().findViewById(BambooViewIds.bamboo_core_delete_cancel).performClick();
                assertNull(AutoLoginTest.shown(activity));
                AutoLoginTest.waitFor(() -> ended(token));
                // The short real-time sleep lets the late answer and its posted work run against
                // the removed page before the final checks.
                Thread.sleep(300);
            }
            // The app restarts a second later (not run here).
            AutoLoginTest.waitFor(() -> AutoLoginTest.shown(activity) == null);
            assertNull(AutoLoginTest.shown(activity));
            assertTrue(ended(token));
        } finally {
            server.stop();
            UnityHostTest.restoreChannel();
        }
    }

    /**
     * True only when the stub's validate endpoint answers with ERROR_BAD_TOKEN for this token.
     * Network or JSON errors become an AssertionError, so a failure inside waitFor is reported
     * instead of counting as "not yet".
     */
    private static boolean ended(String token) {
        try {
            return GameServerStub.ERROR_BAD_TOKEN == new JSONObject(
                    AutoLoginTest.post("/lvmeng/login/validate", "token", token)).getInt("code");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void referrerCodeIsAskedTwiceThenSent() throws Exception {
        // With no inherit code in use, the first page is expected to be the referrer-code
        // fragment.
        BambooCore.getInstance().getWebViewHelper().showFirstPage(activity);
        ShadowLooper.idleMainLooper();
        android.app.Fragment page = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof ReferrerCodeFragment);
        android.view.View root = page.getView();
        android.view.View input = root.findViewById(BambooViewIds.renralix_game_sdk_referrer_input_ll);
        android.view.View hint = root.findViewById(BambooViewIds.renralix_game_sdk_referrer_hint_ll);

        // An empty code is refused.
        root.findViewById(BambooViewIds.game_sdk_referrer_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(BambooStringResources.bamboo_core_sdk_referrer_empty), toast());

        // A code turns to the second question; "cancel" there goes back to the input.
        ((android.widget.EditText) root.findViewById(BambooViewIds.game_sdk_referrer_et)).setText("AB12CD");
        root.findViewById(BambooViewIds.game_sdk_referrer_confirm).performClick();
        // One second of looper time lets the switch from the input row to the hint row finish
        // before the visibility checks.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(android.view.View.GONE, input.getVisibility());
        assertEquals(android.view.View.VISIBLE, hint.getVisibility());
        root.findViewById(BambooViewIds.game_sdk_referrer_cancel2).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(android.view.View.VISIBLE, input.getVisibility());

        // Sent with no server to answer: the failure is shown and the page stays.
        root.findViewById(BambooViewIds.game_sdk_referrer_confirm).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Earlier toasts are cleared so waitFor below only sees the toast from the send.
        ShadowToast.reset();
        root.findViewById(BambooViewIds.game_sdk_referrer_confirm2).performClick();
        // The send completes off the main thread, so the test polls for the toast instead of only
        // idling the looper.
        com.renralix.gamesdk.AutoLoginTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(toast().isEmpty());
        // The progress bar must be hidden again after the failure, or the page would look busy.
        assertEquals(android.view.View.GONE, root.findViewById(BambooViewIds.bamboo_core_pb).getVisibility());
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof ReferrerCodeFragment);

        root.findViewById(BambooViewIds.game_sdk_referrer_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void inheritCodeOfAnAccountIsTaken() throws Exception {
        // A real account is created and logged in so its user_id can be given an inherit code,
        // which the page then takes.
        GameServerStub server = GameServerStub.start(18765);
        try {
            server.addAccount("player1", "secret1");
            String code = server.addInheritCode(Integer.parseInt(AutoLoginTest.field(
                    AutoLoginTest.post("/login", "username", "player1", "password", "secret1"), "user_id")));
            BambooCore.getInstance().getWebViewHelper().showFirstPage(activity);
            ShadowLooper.idleMainLooper();
            android.view.View root = AutoLoginTest.shown(activity).getView();
            ((android.widget.EditText) root.findViewById(BambooViewIds.game_sdk_referrer_et)).setText(code);
            root.findViewById(BambooViewIds.game_sdk_referrer_confirm).performClick();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            ShadowToast.reset();
            root.findViewById(BambooViewIds.game_sdk_referrer_confirm2).performClick();
            // The app then ends two seconds later (not run here).
            AutoLoginTest.waitFor(() -> ShadowToast.getLatestToast() != null);
            // Only the success toast is checked here.
            assertEquals(activity.getString(BambooStringResources.bamboo_core_sdk_bind_inherit_success), toast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void loadingPopupShowsOnceAndHides() {
        PageNavigator pages = BambooCore.getInstance().getWebViewHelper();
        pages.showLoadingOnMain(activity);
        // The popup is found through the application's shadow, where Robolectric records the
        // latest PopupWindow.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Asked again while showing: the same popup stays.
        pages.showLoadingOnMain(activity);
        // Reference equality proves the second request reused the popup instead of opening
        // another.
        assertTrue(popup == org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow());

        pages.dismissLoading();
        assertFalse(popup.isShowing());
    }
}
