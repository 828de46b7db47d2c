package com.example.cloud;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.welnevia.BambooApplication;
import com.welnevia.cloud.cloud.SDKInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import sdk.game.MicroGameManager;
import transport.ClientListener;
import transport.CloudTransport;

/**
 * Starts the cloud package of a Unity game (its app_config.json sets cloud_server_package) on
 * Robolectric, with BambooApplication as the game's Application and Unity's own
 * UnityPlayerActivity as its Activity. The host hands its channel to the SDK through
 * MicroGameManager.platformOverride; the runner makes the calls a Unity script makes on
 * SDKInterface, the host answers the packets that arrive, and the runner prints what the SDK sends
 * to the game object through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BambooApplication.class)
public class CloudHost {

    /** The host's side of the channel: a login gets its player, device_model its device. */
    static class HostChannel implements CloudTransport {
        private final String userId = "10001";
        private final String openId = "host_player";
        private final String token = "host_token_10001";
        private ClientListener listener;

        @Override
        public void init(Activity activity) {
        }

        @Override
        public void setListener(ClientListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean send(String message) {
            System.out.println("host received: " + message);
            try {
                JSONObject packet = new JSONObject(message);
                String type = packet.getString("type");
                JSONObject params = packet.optJSONObject("params");
                JSONObject result;
                if (type.equals("LOGIN")) {
                    result = new JSONObject().put("userID", userId).put("openId", openId)
                            .put("token", token);
                } else if (type.equals("GET_EXTEND")
                        && "device_model".equals(params.optString("modName"))) {
                    result = new JSONObject().put("modName", "device_model").put("info",
                            new JSONObject().put("model", Build.MODEL).put("brand", Build.BRAND));
                } else {
                    // This host answers only a login and the device_model extend.
                    return true;
                }
                String answer = new JSONObject().put("type", type).put("stated", 0)
                        .put("params", result).toString();
                // The host's answer arrives later, on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> listener.onMessage(answer));
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    @Test
    public void run() throws Exception {
        MicroGameManager.getInstance().platformOverride = new HostChannel();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        SDKInterface.OnCreate();
        SDKInterface.Init("GameRoot");
        SDKInterface.Login();
        SDKInterface.GetExtend("device_model");
        ShadowLooper.idleMainLooper();
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println("UnitySendMessage: " + message[0] + "." + message[1] + " " + message[2]);
        }
    }
}
