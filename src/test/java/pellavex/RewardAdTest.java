/*
 * Drives the "reward_ad" extend module through BambooCore.callExtend on a fresh channel SDK and
 * records each answer through UnityHostTest.recordExtends. With GroMoreAdvert.filled false, init
 * succeeds, but load answers no fill and show has no ad to play. With filled true, load succeeds
 * and show reports success, reward and close, in that order. Every answer is checked straight
 * after the calls with no waiting, so they arrive synchronously.
 */
package pellavex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lorritix.gromore.GroMoreAdvert;
import com.mibelix.game.UnityHostTest;
import com.welnevia.BambooCore;


import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's "reward_ad" extend calls: an empty network answers no-fill; a filled ad plays out. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {

    @After
    public void tearDown() throws Exception {
        UnityHostTest.restoreChannel();
    }

    @Test
    public void noFillThenFinishedAd() throws Exception {
        UnityHostTest.freshChannelSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = UnityHostTest.recordExtends();
        BambooCore core = BambooCore.getInstance();
        core.callExtend(activity, "reward_ad", "{\"action\":\"init\",\"app_id\":\"a1\"}");
        core.callExtend(activity, "reward_ad", "{\"action\":\"load\",\"ad_id\":\"slot1\"}");
        core.callExtend(activity, "reward_ad", "{\"action\":\"show\"}");
        assertEquals("reward_ad {\"action\":\"init\",\"stated\":\"success\"}", events.get(0));
        assertEquals("reward_ad {\"action\":\"load\",\"stated\":\"failed\",\"data\":{\"code\":-1,\"msg\":\"no fill\"}}",
                events.get(1));
        assertEquals("reward_ad {\"action\":\"show\",\"stated\":\"failed\",\"data\":{\"code\":-1,\"msg\":\"no ad loaded\"}}",
                events.get(2));

        // filled is static, so finally resets it to keep later tests on the no-fill path.
        GroMoreAdvert.filled = true;
        try {
            events.clear();
            core.callExtend(activity, "reward_ad", "{\"action\":\"load\",\"ad_id\":\"slot1\"}");
            core.callExtend(activity, "reward_ad", "{\"action\":\"show\"}");
        } finally {
            GroMoreAdvert.filled = false;
        }
        assertEquals("[reward_ad {\"action\":\"load\",\"stated\":\"success\"}, "
                + "reward_ad {\"action\":\"show\",\"stated\":\"success\"}, "
                + "reward_ad {\"action\":\"show\",\"stated\":\"reward\"}, "
                + "reward_ad {\"action\":\"show\",\"stated\":\"close\"}]", events.toString());
    }
}
