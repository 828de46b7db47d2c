/*
 * Sends one analytics event when the agreement is accepted, tagged with the source channel from
 * the app config.
 */
package reporting;

import android.app.Activity;

import app.account.AppConfig;

import com.welnevia.BambooAnalytics;

import log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that the player accepted the agreement, as an analytics event with the install's source
 * channel.
 */
public class AgreementReporter {

    public void report(Activity activity) {
        JSONObject properties = new JSONObject();
        try {
            // A JSONException here is only logged; the event is still sent, possibly without the
            // channel property.
            properties.put("source_channel", AppConfig.getInstance().getSourceChannel());
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        BambooAnalytics.get().taEvent("accept_agreement", properties);
    }
}
