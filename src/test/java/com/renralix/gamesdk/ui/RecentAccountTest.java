/*
 * Exercises the recent-account window under Robolectric against a local game server that each test
 * starts on port 18765. setUp resets the SDK and initialises it from one activity, then shows the
 * windows on a second activity. It turns on the recent-account screen and guest login and hooks
 * the shared events list to login callbacks before the agreement is accepted. Each test stores
 * entries with record before openWindow calls login, because the window lists what is stored when
 * it opens. Clicks are followed by idling the main looper, and server-bound logins are awaited
 * with waitFor.
 */
package com.renralix.gamesdk.ui;

import static com.renralix.gamesdk.AutoLoginTest.adultAccount;
import static com.renralix.gamesdk.AutoLoginTest.field;
import static com.renralix.gamesdk.AutoLoginTest.shown;
import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.account.AppConfig;
import app.res2.ViewIds;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.renralix.gamesdk.common.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import model.AccountRecord;

import com.renralix.gamesdk.AutoLoginTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.GameServerStub;

/**
 * The recent-account window (RecentAccountFragment, PhoneSpinner, ConfirmDeleteDialog), opened by
 * RenralixSdk.login when recent accounts are stored and nobody is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentAccountTest {

    /**
     * A new stub is started for every test and stopped in tearDown, which frees the fixed port for
     * the next test.
     */
    private GameServerStub server;
    private Activity activity;
    /**
     * Filled by the callback hooked in setUp with entries shaped like "login:" plus a user id, so
     * an empty list means no login callback fired.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = GameServerStub.start(18765);
        SdkReset.freshSdk();
        // init gets its own activity; the windows under test appear on the second one, and
        // shown(activity) inspects only that one.
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These flags are set after init, so they are the values in effect when login runs.
        AppConfig.getInstance().showRecentAccount = true;
        AppConfig.getInstance().setGuestLogin(true);
        // The events hook is installed before acceptAgreement runs, so callbacks from the
        // agreement step are recorded too.
        AutoLoginTest.recordLogins(events);
        AutoLoginTest.acceptAgreement(activity, events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every seeded entry uses channel "Password", which the first test later reads back as the
     * stored login_type. Each call adds to PrefsStore at once, so call order decides list order.
     */
    private static AccountRecord record(String userId, String token, String name) {
        AccountRecord record = new AccountRecord();
        record.setUserId(userId);
        record.setToken(token);
        record.setChannel("Password");
        record.setUserName(name);
        PrefsStore.addRecent(record);
        return record;
    }

    /**
     * The cast fails the test with a ClassCastException if login shows some other window instead
     * of the recent-account one.
     */
    private RecentAccountFragment openWindow() {
        RenralixSdk.login(activity, "");
        return (RecentAccountFragment) shown(activity);
    }

    /** The dropdown opens again after a deletion. */
    private static boolean dropdownShown(PhoneSpinner spinner) throws Exception {
        // Reads the private flag by reflection; if the field is renamed, getDeclaredField throws
        // NoSuchFieldException and the test errors.
        java.lang.reflect.Field shown = PhoneSpinner.class.getDeclaredField("dropdownShown");
        shown.setAccessible(true);
        return shown.getBoolean(spinner);
    }

    /**
     * Idling after the click runs whatever the click posted, such as a dialog or a list refresh,
     * before the next assertion.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedAccountLogsInWithItsTokenAndFiveAreKept() throws Exception {
        // Worked example: 9001 to 9004 are added, then alice1 and bobby1, six in total. The
        // spinner keeps 5, and index 1 logs in alice1, so the newest entry comes first and 9001,
        // the oldest, is dropped.
        for (int i = 1; i <= 4; i++) {
            record("900" + i, "old" + i, "old" + i);
        }
        String a = adultAccount(server, "alice1");
        String b = adultAccount(server, "bobby1");
        record(field(a, "user_id"), field(a, "token"), "alice1");
        record(field(b, "user_id"), field(b, "token"), "bobby1");

        RecentAccountFragment window = openWindow();
        PhoneSpinner spinner = window.getView().findViewById(ViewIds.game_sdk_recent_spinner);
        assertEquals(5, spinner.getAdapter().getCount());

        // Idling after setSelection lets the selection listener run before the enter button is
        // clicked.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        click(window.getView().findViewById(ViewIds.game_sdk_recent_enter_login));
        // The login reply comes back asynchronously, so the test polls until the callback has
        // added an event.
        waitFor(() -> !events.isEmpty());

        assertEquals(List.of("login:" + field(a, "user_id")), events);
        // The account just used moves to the front of the stored list.
        assertEquals(field(a, "user_id"), PrefsStore.getRecentAccounts().get(0).getUserId());
        assertEquals("Password", PrefsStore.getString("login_type", ""));
    }

    @Test
    public void deleteAskedFirstAndTheLastDeletionOpensPhoneLogin() throws Exception {
        record("9001", "t1", "one");
        record("9002", "t2", "two");
        RecentAccountFragment window = openWindow();
        // getDropDownView builds a fresh row for position 0, and clicking its delete button opens
        // the confirmation dialog that getLatestDialog returns.
        PhoneSpinner spinner = window.getView().findViewById(ViewIds.game_sdk_recent_spinner);

        // Cancel keeps the entry; confirm removes it from the screen and the store.
        click(spinner.getAdapter().getDropDownView(0, null, spinner)
                .findViewById(ViewIds.renralix_sdk_recent_item_delete));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(ViewIds.game_sdk_recent_del_cancel));
        assertEquals(2, PrefsStore.getRecentAccounts().size());

        click(spinner.getAdapter().getDropDownView(0, null, spinner)
                .findViewById(ViewIds.renralix_sdk_recent_item_delete));
        click(ShadowDialog.getLatestDialog().findViewById(ViewIds.game_sdk_recent_del_confirm));
        assertEquals(1, spinner.getAdapter().getCount());
        assertTrue(dropdownShown(spinner));
        // Position 0 held 9002, the newer entry, so confirming its deletion leaves 9001.
        assertEquals("9001", PrefsStore.getRecentAccounts().get(0).getUserId());

        click(spinner.getAdapter().getDropDownView(0, null, spinner)
                .findViewById(ViewIds.renralix_sdk_recent_item_delete));
        click(ShadowDialog.getLatestDialog().findViewById(ViewIds.game_sdk_recent_del_confirm));
        // Confirming the deletion of the only remaining entry empties the store and replaces the
        // window with phone login.
        assertTrue(PrefsStore.getRecentAccounts().isEmpty());
        assertTrue(shown(activity) instanceof PhoneLoginFragment);
    }

    @Test
    public void otherLoginOpensTheLoginWindow() throws Exception {
        record("9001", "t1", "one");
        RecentAccountFragment window = openWindow();
        // The other-login choice leads to the guest window because setUp enabled guest login. The
        // stored entry stays and no login callback fires.
        click(window.getView().findViewById(ViewIds.renralix_sdk_recent_login_other));
        assertTrue(shown(activity) instanceof GuestLoginFragment);
        assertEquals(1, PrefsStore.getRecentAccounts().size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void refusedOrForeignTokenDropsTheEntry() throws Exception {
        // Refused by the server with code 100001: its message shows and the entry goes.
        record("9001", "expired", "one");
        RecentAccountFragment window = openWindow();
        click(window.getView().findViewById(ViewIds.game_sdk_recent_enter_login));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The message is read from the text view inside the toast's own layout, not from a plain
        // toast text.
        assertEquals("token is invalid or expired", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(app.account.ViewIds.renralix_game_sdk_toast_tv)).getText().toString());
        // The entry is removed after the toast appears, so the test waits for the removal
        // separately.
        waitFor(() -> PrefsStore.getRecentAccounts().isEmpty());
        assertTrue(PrefsStore.getRecentAccounts().isEmpty());

        // The token now belongs to another user: the entry goes and the expired dialog opens.
        String other = adultAccount(server, "carol1");
        // The stored user id 9002 does not match the account that owns this token, which sends the
        // login down the foreign-token path.
        record("9002", field(other, "token"), "two");
        // The window is opened again because the previous one closed after its list emptied.
        window = openWindow();
        click(window.getView().findViewById(ViewIds.game_sdk_recent_enter_login));
        waitFor(() -> PrefsStore.getRecentAccounts().isEmpty());
        assertTrue(PrefsStore.getRecentAccounts().isEmpty());
        assertNull(GameSDKImpl.get().getCurrentUser());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(events.isEmpty());
    }
}
