/*
 * Sends requests through the SDK's HTTP client to a GameServerStub that is started on port 18765
 * before each test and stopped after it. setUp initialises AppConfig and DeviceId on the
 * Robolectric application and creates the SdkManager before any request is made. Result records
 * the single answer of a request. Its await method idles the main looper while it polls, because
 * answers may be delivered through that looper.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renralix.gamesdk.net.AccountApi;

import java.util.concurrent.atomic.AtomicReference;

import app.account.AppConfig;
import app.account.SdkManager;
import app.util2.DeviceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.GameServerStub;

/**
 * Requests through the SDK's HTTP client to the stand-in server named by the tests'
 * app_config.json (renralix_url, port 18765).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private GameServerStub server;

    @Before
    public void setUp() throws Exception {
        server = GameServerStub.start(18765);
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().init(app);
        DeviceId.init(app);
        SdkManager.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void visitorLoginReachesTheCallbackWithTheUser() throws Exception {
        Result result = new Result();
        AccountApi.visitorLogin(result);
        result.await();

        assertNotNull(result.body.get());
        JSONObject data = new JSONObject(result.body.get()).getJSONObject("data");
        assertTrue(data.getBoolean("isVistor"));
        assertFalse(data.getString("token").isEmpty());
    }

    @Test
    public void aRefusalAndAnHttpErrorReachOnFail() throws Exception {
        // A known account with the wrong password reaches onFail with the server's wrong-password
        // code, not an HTTP status.
        server.addAccount("player1", "secret123");
        Result refused = new Result();
        AccountApi.passwordLogin("player1", "wrong-password", refused);
        refused.await();
        assertEquals(GameServerStub.ERROR_WRONG_PASSWORD, refused.failCode.get().intValue());

        Result notFound = new Result();
        // A path the server does not know gives HTTP 404, which reaches onFail as the code.
        HttpRequests.forApi("/no/such/path", null).setCallback(notFound).execute();
        notFound.await();
        assertEquals(404, notFound.failCode.get().intValue());
    }

    /** Records the one answer of a request. */
    private static final class Result implements ResponseCallback {
        final AtomicReference<String> body = new AtomicReference<>();
        final AtomicReference<Integer> failCode = new AtomicReference<>();

        @Override
        public void onSuccess(String response) {
            body.set(response);
        }

        @Override
        public void onFail(int code, String msg) {
            // msg is stored in body too, so await's loop ends on a failure as well as on a
            // success.
            failCode.set(code);
            body.set(msg);
        }

        /** Runs the main looper until the answer came, for at most 10 s. */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            // Stops early once body is set; after 10 000 ms it gives up, and the caller's asserts
            // then report the missing answer.
            while (body.get() == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // A last idle runs anything posted after the answer was recorded.
            ShadowLooper.idleMainLooper();
        }
    }
}
