/*
 * Drives the SDK's login path against a local GameServerStub under Robolectric, checking what
 * happens after a cached user logs in: the real-name form for unverified accounts, the health-game
 * tip for minors, and the play-time monitors. setUp starts the server, resets and initialises the
 * SDK, records login events into a shared list and accepts the agreement, so each test begins
 * logged out. loginAs creates an account on the server, caches the server's answer and calls
 * RenralixSdk.login, so the SDK's checks run against the stub's clock and age limit. tearDown ends
 * the tip session, releases the anti-addiction manager and stops the server, in that order.
 */
package com.renralix.gamesdk.anti;

import static com.renralix.gamesdk.AutoLoginTest.field;
import static com.renralix.gamesdk.AutoLoginTest.post;
import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import agreement.ui.HealthGameTipFragment;

import app.account.AppConfig;
import app.sdk.HolidayMonitor;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.selteto.ui.manager.FragmentUiManager;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;


import org.json.JSONObject;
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
 * Real-name screen and anti-addiction check, reached through RenralixSdk.login with a cached
 * user: unverified → real-name form; adult → login success; minor → age-limit or time-window tip.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {

    /** A Tuesday morning, outside the minors' window (Friday to Sunday and holidays, 20:00). */
    private static final LocalDateTime SCHOOL_DAY = LocalDateTime.of(2026, 12, 15, 10, 0);
    /** A Saturday at 20:00, inside the window. */
    private static final LocalDateTime SATURDAY_EVENING = LocalDateTime.of(2026, 12, 19, 20, 30);

    /**
     * Recreated for each test; the minor tests set its play clock and age limit before logging in.
     */
    private GameServerStub server;
    private FragmentActivity activity;
    /**
     * AutoLoginTest.recordLogins adds "login:<uid>" entries here and the logout listener adds its
     * own, so an empty list means no login was reported.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = GameServerStub.start(18765);
        SdkReset.freshSdk();
        // init gets its own activity; the screens under test are opened and inspected on the
        // second activity built below.
        FragmentActivity boot = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // AppConfig is a shared instance, so this is set again in every setUp rather than carried
        // over from an earlier test.
        AppConfig.getInstance().showRecentAccount = false;
        AutoLoginTest.recordLogins(events);
        AutoLoginTest.acceptAgreement(activity, events);
    }

    @After
    public void tearDown() {
        // The tip manager is a process-wide singleton: end the shown tip's session, as a new
        // process would start without one.
        HealthGameTipFragment shown = tip();
        // Only tests that reached the tip have a session to end; in the others tip() returns null.
        if (shown != null) {
            FragmentUiManager.clearSession(shown.requireArguments().getString("health_game_tip_session_id"));
        }
        AntiAddictionManager.release();
        server.stop();
    }

    /** Logs in on the server, optionally verifies the id card, caches the answer and logs in. */
    private String loginAs(String name, String idCard) throws Exception {
        server.addAccount(name, "secret1");
        String answer = post("/login", "username", name, "password", "secret1");
        if (idCard != null) {
            answer = post("/user/realauth", "token", field(answer, "token"), "realname", "Li Si",
                    "idcard", idCard);
        }
        AutoLoginTest.cacheUser(answer);
        // Login completes asynchronously; callers wait on tip(), shown() or events rather than on
        // this call returning.
        RenralixSdk.login(activity, "");
        return field(answer, "user_id");
    }

    private HealthGameTipFragment tip() {
        // Null until a HealthGameTipFragment is attached, which is what the waitFor conditions
        // poll for.
        return AutoLoginTest.supportFragment(activity, HealthGameTipFragment.class);
    }

    private String tipText(int id) {
        return ((TextView) tip().requireView().findViewById(id)).getText().toString();
    }

    /**
     * Returns an empty string when no toast has been shown, so waitFor conditions can compare
     * against it before the first toast without failing.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(app.account.ViewIds.renralix_game_sdk_toast_tv)).getText().toString();
    }

    /**
     * Fills both fields and presses verify; the outcome shows up as a toast, at once for the
     * client-side checks or after the server's reply.
     */
    private void fill(View root, String name, String idCard) {
        ((EditText) root.findViewById(app.res2.ViewIds.game_sdk_account_real_auth_name)).setText(name);
        ((EditText) root.findViewById(app.res2.ViewIds.game_sdk_real_auth_ic_card)).setText(idCard);
        root.findViewById(app.res2.ViewIds.game_sdk_real_auth).performClick();
    }

    @Test
    public void realNameFormVerifiesThenAnAdultLogsIn() throws Exception {
        String uid = loginAs("unverified1", null);
        waitFor(() -> AutoLoginTest.shown(activity) instanceof RealNameFragment);
        View root = AutoLoginTest.shown(activity).getView();

        // A malformed id number and a one-letter name are refused before any request.
        fill(root, "Li Si", "11010119900101ab3X");
        // The client-side checks answer synchronously, so the toast is read without waiting.
        assertEquals(activity.getString(app.res2.StringRes.renralix_game_sdk_input_id_card_2), toast());
        fill(root, "L", "110101199001011234");
        assertEquals(activity.getString(app.res2.StringRes.renralix_game_sdk_wrong_input_name), toast());
        // A date the server cannot read is refused by the server.
        fill(root, "Li Si", "110101199013991234");
        // The server's message becomes the toast text unchanged, so the wait compares against the
        // literal reply.
        waitFor(() -> toast().equals("invalid name or id card"));
        assertEquals("invalid name or id card", toast());

        fill(root, "Li Si", "110101199001011234");
        // The reported uid is the one from the unverified login, so verifying through the form
        // keeps the same account.
        waitFor(() -> events.contains("login:" + uid));
        assertTrue(events.contains("login:" + uid));
        assertTrue(GameSDKImpl.get().getCurrentUser().isRealNameVerified());
        assertTrue(GameSDKImpl.get().getCurrentUser().getAge() >= 18);
        waitFor(() -> !(AutoLoginTest.shown(activity) instanceof RealNameFragment));
        assertFalse(AutoLoginTest.shown(activity) instanceof RealNameFragment);
    }

    @Test
    public void switchingAccountOrClosingTheRealNameFormLogsOut() throws Exception {
        RenralixSdk.setLogoutListener(new RenralixSdk.LogoutListener() {
            @Override
            public void onSuccess() {
                events.add("logout");
            }

            @Override
            public void onCancel() {
                events.add("logout-cancel");
            }
        });
        // Switch account: logged out, and the login window opens for the next account.
        loginAs("unverified2", null);
        waitFor(() -> AutoLoginTest.shown(activity) instanceof RealNameFragment);
        AutoLoginTest.shown(activity).getView().findViewById(app.res2.ViewIds.game_sdk_switch_account).performClick();
        waitFor(() -> isLoginWindow(AutoLoginTest.shown(activity)));
        assertTrue(isLoginWindow(AutoLoginTest.shown(activity)));
        assertNull(GameSDKImpl.get().getCurrentUser());
        // Only the logout is recorded: the unverified account was never reported as logged in.
        assertEquals(List.of("logout"), events);
        events.clear();

        // Close: logged out, nothing else opens.
        activity.getFragmentManager().beginTransaction().remove(AutoLoginTest.shown(activity)).commitNow();
        loginAs("unverified3", null);
        waitFor(() -> AutoLoginTest.shown(activity) instanceof RealNameFragment);
        AutoLoginTest.shown(activity).getView().findViewById(app.res2.ViewIds.iv_close).performClick();
        // Runs the close click's posted work before checking that no fragment remains.
        ShadowLooper.idleMainLooper();
        assertNull(AutoLoginTest.shown(activity));
        assertNull(GameSDKImpl.get().getCurrentUser());
        // Closing clears the current user, yet neither logout callback fires and no login is
        // reported.
        assertTrue(events.isEmpty());
    }

    /**
     * Either screen counts, since guest login being on or off decides which of the two
     * RenralixSdk.login opens.
     */
    private static boolean isLoginWindow(Fragment fragment) {
        return fragment instanceof com.renralix.gamesdk.ui.GuestLoginFragment
                || fragment instanceof com.renralix.gamesdk.ui.PhoneLoginFragment;
    }

    @Test
    public void minorOutsideTheWindowGetsTheExitTip() throws Exception {
        // The second argument is the holiday flag; false with a Tuesday morning puts the minor
        // outside the window.
        server.setPlayClock(SCHOOL_DAY, false);
        // Every minor test uses this id card; only the stub's clock and age limit change which tip
        // appears.
        loginAs("minor1", "110101201501011234");
        waitFor(() -> tip() != null);
        assertEquals(activity.getString(sdk.resources.StringRes.selteto_ui_health_game_tip_exit),
                tipText(sdk.resources.IdRes.health_game_tip_primary));
        // Not logged in; the exit button would end the process (not clicked here).
        assertTrue(events.isEmpty());
    }

    @Test
    public void minorUnderTheGamesAgeLimitGetsTheAgeTip() throws Exception {
        server.setPlayClock(SATURDAY_EVENING, false);
        // Saturday evening is inside the window, so the age limit alone refuses play and the
        // message must name it.
        server.setPlayAgeLimit(16);
        loginAs("minor2", "110101201501011234");
        waitFor(() -> tip() != null);
        assertTrue(tipText(sdk.resources.IdRes.health_game_tip_message).contains("16"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void holidayMonitorTellsAMinorWhenTheWindowIsClosed() throws Exception {
        List<String> seen = new ArrayList<>();
        // An adult is not monitored; a minor on a school day is told at once.
        new HolidayMonitor().start(18, () -> seen.add("adult"));
        server.setPlayClock(SCHOOL_DAY, false);
        new HolidayMonitor().start(12, () -> seen.add("school day"));
        waitFor(() -> !seen.isEmpty());
        // A holiday evening keeps the window open: nothing to tell.
        server.setPlayClock(SCHOOL_DAY.withHour(20), true);
        new HolidayMonitor().start(12, () -> seen.add("holiday"));
        // The condition never holds, so this only waits, giving the monitors started above time to
        // report before the list is checked.
        waitFor(() -> false);
        // A single entry shows that the adult and holiday monitors stayed silent.
        assertEquals(List.of("school day"), seen);
    }

    @Test
    public void channelWatchShowsTheTipAndItsExitRunsTheChannelCallback() throws Exception {
        server.setPlayClock(SCHOOL_DAY, false);
        List<String> seen = new ArrayList<>();
        // Only antiAddiction is exercised; the abstract members get empty bodies or null.
        new com.welnevia.BambooChannelBase() {
            public void init(android.app.Activity a, app.account.JsonResultCallback c) { }
            public void login(android.app.Activity a, String name, int type) { }
            public void acceptAgreement(android.app.Activity a) { }
            public void pay(android.app.Activity a, model.OrderInfo o, model.RoleInfo r) { }
            public void logout(android.app.Activity a, boolean now, boolean dialog) { }
            public void exit(android.app.Activity a) { }
            public com.welnevia.FeatureFlags hasSupport() { return null; }
        }.antiAddiction(12, () -> seen.add("exit"));
        waitFor(() -> tip() != null);
        // On this path the primary button runs the supplied callback rather than ending the
        // process.
        tip().requireView().findViewById(sdk.resources.IdRes.health_game_tip_primary).performClick();
        assertEquals(List.of("exit"), seen);
    }

    @Test
    public void minorInsideTheWindowContinuesToLogin() throws Exception {
        server.setPlayClock(SATURDAY_EVENING, false);
        String uid = loginAs("minor3", "110101201501011234");
        // Inside the window the tip still appears, and login is held back until its primary button
        // is pressed.
        waitFor(() -> tip() != null);
        assertTrue(events.isEmpty());
        tip().requireView().findViewById(sdk.resources.IdRes.health_game_tip_primary).performClick();
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("login:" + uid), events);

        // Each play-log report counts one more minute played today.
        JSONObject status = new JSONObject(post("/user/playLog/add", "token",
                GameSDKImpl.get().getCurrentUser().getToken())).getJSONObject("data");
        assertEquals(1, status.getInt("sum"));
    }
}
