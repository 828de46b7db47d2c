/*
 * Robolectric tests that go through the login screens RenralixSdk.login opens (phone code,
 * password, guest), the float ball shown after a login and the bind-phone window opened by
 * openPaymentPanel. A GameServerStub on port 18765 serves the HTTP endpoints, and test code also
 * calls it directly through post() to prepare accounts, visitor logins and real-name checks. setUp
 * resets the SDK, sets AppConfig login options and the static agreement flag, and hooks a recorder
 * so each finished login appends "login:<user id>" to events. Tests then type into fields, click
 * views by id and compare events, toasts and the current user.
 */
package com.renralix.gamesdk.ui;

import static com.renralix.gamesdk.AutoLoginTest.adultAccount;
import static com.renralix.gamesdk.AutoLoginTest.field;
import static com.renralix.gamesdk.AutoLoginTest.post;
import static com.renralix.gamesdk.AutoLoginTest.shown;
import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.account.AppConfig;
import app.res2.StringRes;
import app.res2.ViewIds;
import app.util2.DeviceId;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.renralix.gamesdk.common.PrefsStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import model.PayResponse;
import model.UserInfo;

import com.renralix.gamesdk.AutoLoginTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.GameServerStub;

/**
 * The login screens a player reaches from RenralixSdk.login (password, SMS code, guest), the float
 * ball shown after login, and the bind-phone window (RenralixSdk.openPaymentPanel).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private GameServerStub server;
    private FragmentActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before the SDK is reset and stopped in tearDown, so every test gets a fresh stub
        // on the same port.
        server = GameServerStub.start(18765);
        SdkReset.freshSdk();
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // AppConfig is a singleton that outlives a test, so each option the tests depend on is set
        // again here.
        AppConfig.getInstance().showRecentAccount = false;
        AppConfig.getInstance().setPasswordLogin(true);
        // The agreement flag is static and would otherwise keep an earlier test's choice.
        PhoneLoginFragment.agreementAccepted = false;
        AutoLoginTest.recordLogins(events);
        AutoLoginTest.acceptAgreement(activity, events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The main looper is idled after the click so work posted by the click runs before the next
     * assertion.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Reads only custom-view toasts; it throws when no toast has been shown yet.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(app.account.ViewIds.renralix_game_sdk_toast_tv)).getText().toString();
    }

    /** The login window RenralixSdk.login opens when one-key login is not available. */
    private View openLoginWindow(Class<?> screen) throws Exception {
        RenralixSdk.login(activity, "");
        waitFor(() -> screen.isInstance(shown(activity)));
        return shown(activity).getView();
    }

    /** Makes the visitor account of this device an adult with a verified real name. */
    private String adultVisitor() throws Exception {
        String answer = post("/login/visitor", "did", DeviceId.get());
        return post("/user/realauth", "token", field(answer, "token"), "realname", "Li Si",
                "idcard", "110101199001011234");
    }

    /**
     * Turns guest login on, ticks the agreement row, presses the visitor button and waits for the
     * first login event.
     */
    private void guestLogin() throws Exception {
        AppConfig.getInstance().setGuestLogin(true);
        View screen = openLoginWindow(GuestLoginFragment.class);
        click(screen, ViewIds.game_sdk_agreement_agree_rb_rl);
        click(screen, ViewIds.game_sdk_guest_visitor);
        waitFor(() -> !events.isEmpty());
    }

    /**
     * getDeclaredField looks only at the runtime class, so the field must be declared there, not
     * in a superclass.
     */
    private static Object fieldOf(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Down time and event time are the same instant; the event is recycled after dispatch and the
     * looper idled so handlers for the gesture run.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void passwordLoginChecksLengthsAndTheAgreementFirst() throws Exception {
        AppConfig.getInstance().setGuestLogin(false);
        String answer = adultAccount(server, "player1");
        View phoneScreen = openLoginWindow(PhoneLoginFragment.class);
        click(phoneScreen, ViewIds.game_sdk_other_password_login);
        View screen = shown(activity).getView();
        assertTrue(shown(activity) instanceof AccountLoginFragment);
        assertEquals(activity.getString(StringRes.renralix_game_sdk_account_login),
                ((TextView) screen.findViewById(app.account.ViewIds.bamboo_title_tv)).getText().toString());

        type(screen, ViewIds.game_sdk_login_user_name, "player1");
        type(screen, ViewIds.game_sdk_login_password, "12345");
        click(screen, ViewIds.game_sdk_login_login);
        // A five-character password is refused with the password error toast before any request.
        assertEquals(activity.getString(StringRes.renralix_game_sdk_password_error), toast());

        // Box not ticked: the confirm window opens; confirming ticks it and logs in.
        type(screen, ViewIds.game_sdk_login_password, "secret1");
        click(screen, ViewIds.game_sdk_login_login);
        // With the agreement box unticked, pressing login opens a confirm page instead of logging
        // in, so there is no current user yet.
        assertNull(GameSDKImpl.get().getCurrentUser());
        List<androidx.fragment.app.Fragment> shownPages = activity.getSupportFragmentManager().getFragments();
        // The confirm page is the last fragment the support manager holds.
        View confirm = shownPages.get(shownPages.size() - 1).getView();
        click(confirm, sdk.resources.IdRes.game_sdk_agreement_confirm);
        waitFor(() -> !events.isEmpty());

        // Exactly one login, for the account adultAccount created.
        assertEquals(List.of("login:" + field(answer, "user_id")), events);
        assertEquals("Password", PrefsStore.getString("login_type", ""));
        assertEquals("Password", GameSDKImpl.get().getCurrentUser().getLoginType());
    }

    @Test
    public void otherLoginRowOnTheGuestAndPasswordScreensOpensEachScreen() throws Exception {
        AppConfig.getInstance().setGuestLogin(true);
        View guest = openLoginWindow(GuestLoginFragment.class);
        // The row for the screen already shown is hidden on each screen.
        assertEquals(View.GONE, guest.findViewById(ViewIds.game_sdk_other_guest).getVisibility());

        click(guest, ViewIds.game_sdk_other_password_login);
        assertTrue(shown(activity) instanceof AccountLoginFragment);
        View password = shown(activity).getView();
        assertEquals(View.GONE, password.findViewById(ViewIds.game_sdk_other_password_login).getVisibility());

        click(password, ViewIds.game_sdk_other_guest);
        assertTrue(shown(activity) instanceof GuestLoginFragment);
        click(shown(activity).getView(), ViewIds.game_sdk_other_code);
        assertTrue(shown(activity) instanceof PhoneLoginFragment);
    }

    @Test
    public void smsLoginSendsACodeCountsDownAndRefusesAWrongCode() throws Exception {
        AppConfig.getInstance().setGuestLogin(false);
        String phone = "13800138000";
        // The phone account is first registered and verified through the stub, so the later code
        // login finds an existing adult account.
        post("/code/send", "mobile", phone);
        String first = post("/lvmeng/mobile/login", "mobile", phone, "code", server.lastCode(phone));
        post("/user/realauth", "token", field(first, "token"), "realname", "Wang Wu",
                "idcard", "110101199001011234");
        View screen = openLoginWindow(PhoneLoginFragment.class);

        click(screen, ViewIds.game_sdk_phone_code_get);
        // Asking for a code with an empty number shows the phone number error.
        assertEquals(activity.getString(StringRes.renralix_game_sdk_phone_num_error), toast());

        type(screen, ViewIds.game_sdk_phone_reg_phone_num, phone);
        click(screen, ViewIds.game_sdk_phone_code_get);
        TextView codeButton = screen.findViewById(ViewIds.game_sdk_phone_code_get);
        // The send runs off the main thread, so the test waits until the button is disabled by the
        // countdown.
        waitFor(() -> !codeButton.isEnabled());
        assertFalse(codeButton.isEnabled());
        String code = server.lastCode(phone);
        assertNotNull(code);

        // Ticking and then unticking the agreement box leaves the agreement refused.
        click(screen, ViewIds.game_sdk_agreement_agree_rb_rl);
        click(screen, ViewIds.game_sdk_agreement_agree_rb_rl);
        assertFalse(PhoneLoginFragment.agreementAccepted);
        click(screen, ViewIds.fl_checked);
        // Picks a six-digit code that differs from the real one in every case, so the server must
        // reject it.
        type(screen, ViewIds.game_sdk_phone_reg_verification, code.equals("111111") ? "222222" : "111111");
        click(screen, ViewIds.tv_enter);
        waitFor(() -> ShadowToast.getLatestToast() != null && toast().equals("wrong verification code"));
        assertEquals("wrong verification code", toast());
        // A rejected code must produce no login.
        assertTrue(events.isEmpty());

        type(screen, ViewIds.game_sdk_phone_reg_verification, code);
        click(screen, ViewIds.tv_enter);
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("login:" + field(first, "user_id")), events);
        // A successful phone login puts the number first in the recent accounts list.
        assertEquals(phone, PrefsStore.getRecentAccounts().get(0).getAccount());
    }

    @Test
    public void guestLoginGivesTheVisitorAccountOfThisDevice() throws Exception {
        String visitor = adultVisitor();
        guestLogin();

        assertEquals(List.of("login:" + field(visitor, "user_id")), events);
        assertEquals("Guest", GameSDKImpl.get().getCurrentUser().getLoginType());
        assertEquals("Guest", PrefsStore.getString("login_type", ""));
    }

    @Test
    public void floatBallAfterLoginDragsSnapsAndItsMenuCopiesAndLogsOut() throws Exception {
        // The switch is a private field, so reflection turns the float ball on before the login
        // that shows it.
        Field enabled = AppConfig.class.getDeclaredField("enableFloatBall");
        enabled.setAccessible(true);
        enabled.setBoolean(AppConfig.getInstance(), true);
        List<String> logouts = new ArrayList<>();
        RenralixSdk.setLogoutListener(new RenralixSdk.LogoutListener() {
            @Override
            public void onSuccess() {
                logouts.add("logout");
            }

            @Override
            public void onCancel() {
                logouts.add("cancel");
            }
        });
        String uid = field(adultVisitor(), "user_id");
        guestLogin();

        // floatBall and its fields are private, so they are read by reflection.
        FloatBall ball = (FloatBall) fieldOf(GameSDKImpl.get(), "floatBall");
        PopupWindow ballPopup = (PopupWindow) fieldOf(ball, "ballPopup");
        assertTrue(ballPopup.isShowing());
        View ballView = (View) fieldOf(ball, "ballView");
        int screenWidth = (int) fieldOf(ball, "screenWidth");

        // Dragged past the middle, it snaps to the right edge.
        touch(ballView, MotionEvent.ACTION_DOWN, 10, 10);
        // The move goes to three quarters of the screen width: with a width of 1080, the finger
        // ends at x 810, past the middle at 540.
        touch(ballView, MotionEvent.ACTION_MOVE, screenWidth * 3 / 4f, 60);
        touch(ballView, MotionEvent.ACTION_UP, screenWidth * 3 / 4f, 60);
        // After the release the ball's x is expected at screenWidth minus ballSize, flush with the
        // right edge; y is expected at 450.
        assertEquals(screenWidth - (int) ball.ballSize, (int) fieldOf(ball, "ballX"));
        assertEquals(450, (int) fieldOf(ball, "ballY"));

        // A tap opens the menu: the uid row copies the uid; logout signs out and hides the ball.
        touch(ballView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ballView, MotionEvent.ACTION_UP, 10, 10);
        View menu = ((PopupWindow) fieldOf(ball, "menuPopup")).getContentView();
        click(menu, ViewIds.game_sdk_tv_uid);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(menu, ViewIds.game_sdk_pop_logout);
        assertNull(GameSDKImpl.get().getCurrentUser());
        assertFalse(ballPopup.isShowing());
        assertEquals(List.of("logout"), logouts);

        // Switched off by the game: the next login shows no ball.
        RenralixSdk.setFloatBallEnabled(false);
        // Cleared so the next assertion sees only the second login.
        events.clear();
        guestLogin();
        assertEquals(List.of("login:" + uid), events);
        // With the ball disabled, no FloatBall is created for this login, so the field stays null.
        assertNull(fieldOf(GameSDKImpl.get(), "floatBall"));
    }

    @Test
    public void bindPhoneNeedsANumberAndTheRightCode() throws Exception {
        guestLoginOfAdult();
        List<String> results = new ArrayList<>();
        RenralixSdk.PayListener listener = new RenralixSdk.PayListener() {
            @Override
            public void onSuccess(UserInfo user, PayResponse response) {
                results.add("bound:" + user.getUserId());
            }

            @Override
            public void onFail(int code, String msg) {
                results.add("fail:" + code);
            }

            @Override
            public void onCancel() {
                results.add("cancel");
            }
        };
        String phone = "13900139000";

        // With a guest logged in, openPaymentPanel is expected to show the bind-phone fragment.
        RenralixSdk.openPaymentPanel(activity, listener);
        View screen = shown(activity).getView();
        assertTrue(shown(activity) instanceof BindPhoneFragment);
        click(screen, ViewIds.game_sdk_code_get);
        assertEquals(activity.getString(StringRes.renralix_game_sdk_phone_num_error), toast());

        type(screen, ViewIds.game_sdk_bind_phone_num, phone);
        click(screen, ViewIds.game_sdk_code_get);
        waitFor(() -> server.lastCode(phone) != null);
        String code = server.lastCode(phone);
        // Picks a code that cannot equal the real one, as in the SMS test.
        type(screen, ViewIds.game_sdk_phone_reg_verification, code.equals("111111") ? "222222" : "111111");
        click(screen, ViewIds.game_sdk_bind_btn);
        waitFor(() -> toast().equals("wrong verification code"));
        assertEquals("wrong verification code", toast());
        assertTrue(results.isEmpty());

        type(screen, ViewIds.game_sdk_phone_reg_verification, code);
        click(screen, ViewIds.game_sdk_bind_btn);
        waitFor(() -> !results.isEmpty());
        String uid = GameSDKImpl.get().getCurrentUser().getUserId();
        assertEquals(List.of("bound:" + uid), results);
        // A successful bind stores the number on the current user.
        assertEquals(phone, GameSDKImpl.get().getCurrentUser().getPhone());

        // Closing the window is a cancel.
        RenralixSdk.openPaymentPanel(activity, listener);
        click(shown(activity).getView(), ViewIds.renralix_game_sdk_bind_close);
        // The same listener is reused, so the close button adds "cancel" after the earlier bind
        // result.
        assertEquals(List.of("bound:" + uid, "cancel"), results);
    }

    /**
     * Guest login of a verified adult visitor; exactly one login event must follow.
     */
    private void guestLoginOfAdult() throws Exception {
        adultVisitor();
        guestLogin();
        assertEquals(1, events.size());
    }
}
