/*
 * Exercises logout and exit through the SDK's public calls, and drives the windows they open by
 * clicking buttons after idling the main looper. startSdk resets and inits the SDK and returns a
 * fresh activity. signIn plants a current user and a matching recent account without any server.
 * Listener events go to a list, so each test checks both the SDK state and the exact order of
 * callbacks. The coroutine test also uses startSdk and click.
 */
package com.renralix.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import app.account.ResultCallback;
import app.account.SdkManager;
import app.res2.ViewIds;

import com.renralix.gamesdk.common.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import model.AccountRecord;
import model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Logout (direct and through the confirm window) and exit (ExitFragment), as a game calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutExitTest {

    static Activity startSdk() throws Exception {
        SdkReset.freshSdk();
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        // SdkManager runs its init once per process; its activity tracker must follow this
        // test's application.
        SdkManager.getInstance().getModuleManager().initApplication(boot.getApplication());
        // Init runs on one activity and the tests use another, as in the login tests.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void click(Activity activity, int id) {
        // Idles before the lookup so the window's fragment is attached, and after the click so its
        // handlers run. With no fragment shown, the lookup gives null and the click throws.
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
        shown.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Gives the user and the record the same token. The account is "1380000" followed by the id,
     * so 1001 gives 13800001001.
     */
    private static UserInfo signIn(String userId) {
        UserInfo user = new UserInfo();
        user.setUserId(userId);
        user.setToken("token-" + userId);
        GameSDKImpl.get().setUserInfo(user);
        AccountRecord record = new AccountRecord();
        record.setUserId(userId);
        record.setToken("token-" + userId);
        record.setChannel("Phone");
        record.setAccount("1380000" + userId);
        PrefsStore.addRecent(record);
        return user;
    }

    @Test
    public void logoutDirectOrThroughTheConfirmWindow() throws Exception {
        Activity activity = startSdk();
        List<String> events = new ArrayList<>();
        RenralixSdk.setLogoutListener(new RenralixSdk.LogoutListener() {
            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        });

        // Not forced: logged out at once, the recent account kept.
        signIn("1001");
        // Neither forced nor clearing the recent list: no window opens, and the success is
        // reported at once.
        RenralixSdk.logoutWithConfirm(activity, false, false);
        assertNull(GameSDKImpl.get().getCurrentUser());
        assertEquals(1, PrefsStore.getRecentAccounts().size());

        // Forced: the confirm window; cancel keeps the user.
        UserInfo user = signIn("1001");
        // Forced, with clearRecent, this opens the confirm window; the cancel below reports only a
        // cancel.
        RenralixSdk.logoutWithConfirm(activity, true, true);
        click(activity, ViewIds.game_sdk_logout_cancel);
        assertEquals(user, GameSDKImpl.get().getCurrentUser());

        // Confirmed with clearRecent: the account leaves the recent list.
        RenralixSdk.logoutWithConfirm(activity, true, true);
        click(activity, ViewIds.game_sdk_logout_exit);
        assertNull(GameSDKImpl.get().getCurrentUser());
        assertTrue(PrefsStore.getRecentAccounts().isEmpty());
        // One event per logoutWithConfirm call, in call order.
        assertEquals(List.of("success", "cancel", "success"), events);
    }

    @Test
    public void exitCancelGivesError3003AndExitClosesTheWindow() throws Exception {
        Activity activity = startSdk();
        List<String> events = new ArrayList<>();
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onError(int code, String message) {
                events.add("error:" + code);
            }

            @Override
            public void onSuccess(Void data) {
                events.add("exit");
            }
        };

        // Cancel reports 3003 through onError and leaves the SDK initialized.
        RenralixSdk.exitGame(activity, callback);
        click(activity, ViewIds.game_sdk_exit_cancel);
        assertEquals(List.of("error:3003"), events);
        assertTrue(GameSDKImpl.get().isInitialized());

        // The exit button (GameSDKImpl.exitGame then ends the process, so the window is driven
        // here through the window manager it uses).
        GameSDKImpl.get().getGameWindowManager().showAccountVerify(activity, callback);
        click(activity, ViewIds.game_sdk_exit_exit);
        assertEquals(List.of("error:3003", "exit"), events);
        // After the exit click the fragment is still found but is no longer visible.
        assertFalse(activity.getFragmentManager().findFragmentById(android.R.id.content).isVisible());
    }
}
