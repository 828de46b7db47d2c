/*
 * Tests the SDK's login entry against the local server stub and offers static helpers that other
 * tests reuse. recordLogins and acceptAgreement wire listeners into a shared event list, post and
 * adultAccount create real accounts on the stub, and cacheUser stores an answer for the next
 * login. waitFor, shown and supportFragment drive Robolectric's main looper. setUp gives each test
 * a fresh SDK, an accepted agreement and an empty event list, so the assertions can require the
 * exact events. Server answers arrive on a background thread, so every check after a login waits
 * by idling the looper in short rounds.
 */
package com.renralix.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import app.account.AppConfig;
import app.account.ResultCallback;

import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.ui.GuestLoginFragment;
import com.renralix.gamesdk.ui.PhoneLoginFragment;
import com.renralix.gamesdk.ui.RecentAccountFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import model.AccountRecord;
import model.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.GameServerStub;

/**
 * Auto login through RenralixSdk.login: cached token (valid, refused, other identity), no cached
 * user (recent-account or login window) and the account switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private GameServerStub server;
    private Activity activity;
    /**
     * The login and account-change listeners both append here, so a test sees all results in the
     * order they came.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The stub listens on 18765, the same port post uses.
        server = GameServerStub.start(18765);
        // The singletons are reset before init, so this test's init callback and config apply.
        SdkReset.freshSdk();
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Turned off so that, with no cached user, the login window opens; one test turns it back
        // on.
        AppConfig.getInstance().showRecentAccount = false;
        recordLogins(events);
        RenralixSdk.setAccountChangeListener(user -> events.add("switch:" + user.getUserId()));
        // Last step. It removes its own "agreed" event, leaving the list empty for the test.
        acceptAgreement(activity, events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Posts a form to the stand-in server and returns its whole answer. */
    /** Records the game's login results in events: "login:uid", "fail:code", "cancel". */
    public static void recordLogins(List<String> events) {
        // Failures keep only the code, so assertions match "fail:" followed by the number.
        RenralixSdk.setLoginListener(new RenralixSdk.LoginListener() {
            @Override
            public void onSuccess(UserInfo user) {
                events.add("login:" + user.getUserId());
            }

            @Override
            public void onFail(int code, String msg) {
                events.add("fail:" + code);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        });
    }

    /** Accepts the agreement as the game does and waits for its answer. */
    public static void acceptAgreement(Activity activity, List<String> events) throws Exception {
        RenralixSdk.acceptAgreement(activity, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                events.add("agreed");
            }

            @Override
            public void onError(int code, String message) {
                events.add("agree-error:" + code);
            }
        });
        // Waits for the first event only. The assert then removes it, so an "agree-error:code"
        // fails the test with the code visible.
        waitFor(() -> !events.isEmpty());
        assertEquals("agreed", events.remove(0));
    }

    /**
     * Builds a form from alternating keys and values, so ("username", "p1", "password", "secret1")
     * gives username=p1&password=secret1. Only values are URL-encoded, and an odd count throws at
     * keyValues[i + 1].
     */
    public static String post(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // Always targets the local stub on 18765; setDoOutput makes the request a POST.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18765" + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole body one token, and an empty body throws
            // NoSuchElementException. An error status makes getInputStream throw instead.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Registers an adult, real-name verified password account; returns the server's login answer. */
    public static String adultAccount(GameServerStub server, String name) throws Exception {
        // The password is fixed so the login below can use it.
        server.addAccount(name, "secret1");
        String answer = post("/login", "username", name, "password", "secret1");
        // The token from the login answer's data object is needed to verify the account.
        String token = new JSONObject(answer).getJSONObject("data").getString("token");
        // Returns the verify answer. The tests use it as a login answer and read data.user_id and
        // data.token from it.
        return post("/user/realauth", "token", token, "realname", "Zhang San", "idcard", "110101199001011234");
    }

    public static String field(String answer, String key) throws Exception {
        // Throws JSONException when data or the key is missing; a numeric value comes back in its
        // string form.
        return new JSONObject(answer).getJSONObject("data").getString(key);
    }

    /** Idles the main looper until the condition holds (answers come from a background thread). */
    public static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // At most 100 rounds of 20 ms, about two seconds. A timeout does not fail here, so callers
        // assert afterwards, and an always-false condition makes this a fixed two-second idle.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A final idle runs work posted after the last check.
        ShadowLooper.idleMainLooper();
    }

    public static Fragment shown(Activity activity) {
        // Idled first so pending fragment transactions are committed before the lookup.
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The AndroidX fragment of this type that the activity holds once the main looper is idle, or null. */
    public static <T> T supportFragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        // Idles, then returns the first held fragment of the given type.
        ShadowLooper.idleMainLooper();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static boolean isLoginWindow(Fragment fragment) {
        // Either window counts, because which one opens depends on the config.
        return fragment instanceof GuestLoginFragment || fragment instanceof PhoneLoginFragment;
    }

    /** Caches the server's login answer, which the game's next login takes without a window. */
    public static void cacheUser(String answer) {
        // Writes both keys; the login type marks the cached answer as coming from a password
        // login.
        PrefsStore.putString("user_info", answer);
        PrefsStore.putString("login_type", "Password");
    }

    @Test
    public void cachedTokenThatValidatesLogsIn() throws Exception {
        String answer = adultAccount(server, "player1");
        cacheUser(answer);

        RenralixSdk.login(activity, "");
        waitFor(() -> !events.isEmpty());

        // Requires exactly one login event with the cached user's id, and the current user must
        // hold the cached token.
        assertEquals(List.of("login:" + field(answer, "user_id")), events);
        assertEquals(field(answer, "token"), GameSDKImpl.get().getCurrentUser().getToken());
    }

    @Test
    public void refusedOrForeignTokenOpensTheLoginWindow() throws Exception {
        // Guest login is on, so the window shown is GuestLoginFragment.
        AppConfig.getInstance().setGuestLogin(true);
        // Refused with code 100001: the cached user is dropped.
        cacheUser("{\"code\":0,\"data\":{\"user_id\":\"10001\",\"token\":\"expired\"}}");
        RenralixSdk.login(activity, "");
        waitFor(() -> shown(activity) instanceof GuestLoginFragment);
        assertTrue(shown(activity) instanceof GuestLoginFragment);
        // The cached answer is wiped and reads back as the empty default.
        assertEquals("", PrefsStore.getString("user_info", ""));

        // A token that now belongs to another user: the cached account is dropped.
        String other = adultAccount(server, "player2");
        // Keeps player2's valid token but sets 424242 as the user id. The replace only matches
        // when the answer writes user_id as a bare number.
        cacheUser(other.replace("\"user_id\":" + field(other, "user_id"), "\"user_id\":424242"));
        AccountRecord record = new AccountRecord();
        record.setUserId("424242");
        record.setToken(field(other, "token"));
        // A recent account with the same id and token, which must be dropped as well.
        PrefsStore.addRecent(record);
        // Removes the first part's window, so shown() can only find the window this login opens.
        activity.getFragmentManager().beginTransaction().remove(shown(activity)).commitNow();
        RenralixSdk.login(activity, "");
        waitFor(() -> shown(activity) instanceof GuestLoginFragment);
        assertTrue(shown(activity) instanceof GuestLoginFragment);
        assertEquals("", PrefsStore.getString("user_info", ""));
        assertTrue(PrefsStore.getRecentAccounts().isEmpty());
        assertNull(GameSDKImpl.get().getCurrentUser());
        // Neither a success nor a failure reaches the game's listener; only the window opens.
        assertTrue(events.isEmpty());
    }

    @Test
    public void withoutCachedUserTheRecentOrLoginWindowOpens() throws Exception {
        // One-key login first; without a SIM (or one-key app id) a login window opens.
        AppConfig.getInstance().setGuestLogin(true);
        RenralixSdk.login(activity, "");
        waitFor(() -> isLoginWindow(shown(activity)));
        assertTrue(isLoginWindow(shown(activity)));

        AccountRecord record = new AccountRecord();
        record.setUserId("10001");
        record.setToken("t");
        record.setChannel("Password");
        PrefsStore.addRecent(record);
        // With a recent account saved and the setting on, the recent-account window opens at once.
        // There is no waitFor here, only shown()'s own idle.
        AppConfig.getInstance().showRecentAccount = true;
        RenralixSdk.login(activity, "");
        assertTrue(shown(activity) instanceof RecentAccountFragment);
    }

    @Test
    public void switchGoesToTheAccountChangeListener() throws Exception {
        String answer = adultAccount(server, "player3");
        cacheUser(answer);

        // With a cached user, the switch reports to the account-change listener and not the login
        // listener, so the list holds only "switch:...".
        GameSDKImpl.get().loginAsSwitch(activity);
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("switch:" + field(answer, "user_id")), events);

        // The next login is an ordinary one again.
        GameSDKImpl.get().setUserInfo(null);
        RenralixSdk.login(activity, "");
        waitFor(() -> events.size() > 1);
        assertEquals("login:" + field(answer, "user_id"), events.get(1));
    }
}
