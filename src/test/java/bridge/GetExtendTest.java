/*
 * Sends getExtend commands through BambooCore.callExtend and reads the answers the game receives
 * from UnityHostTest.recordExtends, which records each one as "key data" or "fail key data".
 * Successful answers are kept, and refresh_extent_data sends them again in their first order; a
 * failed answer is not kept. tearDown restores the channel that freshChannelSdk replaced, even
 * when a test fails.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.mibelix.game.UnityHostTest;
import com.renralix.gamesdk.AutoLoginTest;
import com.welnevia.BambooApplication;
import com.welnevia.BambooCore;


import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.GameServerStub;

/** The getExtend router: device answers, failures, and replay of the kept answers. */
@RunWith(RobolectricTestRunner.class)
public class GetExtendTest {

    @After
    public void tearDown() throws Exception {
        UnityHostTest.restoreChannel();
    }

    @Test
    public void routesCommandsAndReplaysKeptAnswers() throws Exception {
        UnityHostTest.freshChannelSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = UnityHostTest.recordExtends();
        // The device's battery state, as the system keeps it.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        BambooCore core = BambooCore.getInstance();
        core.callExtend(activity, "device_model", "");
        core.callExtend(activity, "battery_power", "");
        core.callExtend(activity, "cpu_temperature", "");
        assertEquals(3, events.size());
        // The model answer is JSON after the "device_model " prefix, and only its model field is
        // checked.
        assertEquals(Build.MODEL, new JSONObject(events.get(0).substring("device_model ".length())).getString("model"));
        assertEquals("battery_power {\"battery_power\":80}", events.get(1));
        // No temperature can be read here: a failure, which is not kept.
        assertEquals("fail cpu_temperature {\"cpu_temperature\":0}", events.get(2));

        events.clear();
        // Replays the two kept answers, device model then battery, and nothing for the failed
        // temperature.
        core.callExtend(activity, "refresh_extent_data", "");
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("device_model "));
        assertTrue(events.get(1).startsWith("battery_power "));
    }

    @Test
    @Config(application = BambooApplication.class)
    public void newComplaintReplyIsToldToTheGame() throws Exception {
        UnityHostTest.freshChannelSdk();
        GameServerStub server = GameServerStub.start(18765);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Logs in through the engine path, so the server has a user whose complaint can be
            // answered.
            UnityHostTest.engineLogin(activity, AutoLoginTest.adultAccount(server, "player1"));
            List<String> events = UnityHostTest.recordExtends();
            server.replyToComplaint(BambooCore.getInstance().getUserInfo().getUserId());
            BambooCore.getInstance().callExtend(activity, "is_new_reply", "");
            // The reply check goes to the stub server, so the test polls until an answer arrives;
            // the answer is a bare 1, not JSON.
            AutoLoginTest.waitFor(() -> !events.isEmpty());
            assertEquals(List.of("is_new_reply 1"), events);
        } finally {
            server.stop();
        }
    }
}
