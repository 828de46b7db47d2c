/*
 * Bridges the app's analytics calls to the Adjust SDK. applicationCreate first loads a table
 * mapping event names to tokens from the adjust_event.json asset. It then configures and starts
 * Adjust and registers an activity listener that forwards deep links and pause/resume to it.
 * taEvent looks each incoming event up in that table and sends only mapped events, adding revenue
 * for payment events. setSuperProperties and taLogin attach identity values as Adjust session
 * callback parameters; distinct_id is only kept in a field and has effect only if
 * setSuperProperties runs before applicationCreate.
 */
package app.advert;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AppConfig;
import app.account.BackKeyListener;
import app.account.SdkManager;
import callback.ApplicationCallback;
import log.Logger;

public class AdjustAdapter extends BaseAnalyticsAdapter {
    /**
     * Maps app event names to Adjust event tokens. It is filled by applicationCreate and read by
     * taEvent, so events tracked before that runs, or absent from the asset, are dropped.
     */
    HashMap<String, String> eventTokens = new HashMap<String, String>();

    /**
     * Empty until setSuperProperties sees a distinct_id; applicationCreate treats the empty string
     * as unset.
     */
    private String distinctId = "";

    @Override
    public void applicationCreate(Context context, ApplicationCallback initCallback) {
        // The asset must hold one flat JSON object of names to tokens, and its lines are joined
        // without separators before parsing. A missing asset or bad JSON is logged and startup
        // goes on with whatever tokens were stored, possibly none.
        try (
                InputStream is = context.getAssets().open("adjust_event.json")) {
            try (
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder out = new StringBuilder();
                String str = "";
                while (null != (str = reader.readLine())) {
                    out.append(str);
                }
                JSONObject object = new JSONObject(out.toString());
                // If one value can't be read, the exception ends the loop but keeps the tokens
                // already put.
                for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    String value = object.getString(key);
                    eventTokens.put(key, value);
                }
            }
        } catch (IOException | JSONException e) {
            Logger.logUnhandled(e);
        }

        String appsToken = AppConfig.getInstance().getAdjustToken();
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        // Debug-logging builds send traffic to the Adjust sandbox instead of production.
        if (AppConfig.getInstance().isLogDebug()) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }
        AdjustConfig config = new AdjustConfig(context, appsToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        config.setNeedsCost(true);
        // Returning true lets Adjust open each deferred deep link it receives.
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                return true;
            }
        });

        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
            }
        });

        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
            }
        });

        // Applies only when setSuperProperties ran earlier; a distinct_id set afterwards is never
        // sent from here.
        if (!distinctId.equals("")) {
            Adjust.addSessionCallbackParameter("ta_distinct_id", distinctId);
        }
        Adjust.onCreate(config);
        // Registered after Adjust.onCreate, so the lifecycle callbacks below reach an SDK that has
        // already been started.
        SdkManager.getInstance().registerListener(new BackKeyListener() {
            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                Uri appWillOpenUrl = activity.getIntent().getData();
                Logger.info("AdjustAdvert", "onActivityCreated: " + appWillOpenUrl);
                // A launch URL is reported to the app as a DeepLink event whose data is
                // {"sdk_source":"adjust","deepLink":{"status":1,"deepLinkData":URL text}}; a JSON
                // error is only logged.
                if (appWillOpenUrl != null) {
                    try {
                        JSONObject params = new JSONObject();
                        params.put("status", 1);
                        params.put("deepLinkData", appWillOpenUrl.toString());
                        JSONObject data = new JSONObject();
                        data.put("sdk_source", "adjust");
                        data.put("deepLink", params);
                        initCallback.report("DeepLink", data.toString());
                    } catch (JSONException e) {
                        Logger.logUnhandled(e);
                    }
                }
                // Runs for each created activity, whether or not its intent carried a URL.
                Adjust.appWillOpenUrl(appWillOpenUrl, activity.getApplicationContext());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.info("AdjustAdvert", "onActivityPaused");
                // Pause and resume are forwarded so Adjust can measure sessions.
                Adjust.onPause();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.info("AdjustAdvert", "onActivityResumed");
                Adjust.onResume();
            }
        });
    }


    @Override
    public void setSuperProperties(JSONObject superProperties) {
        // A null argument is ignored, and one unreadable key skips the keys after it because all
        // share one try block.
        if (superProperties != null) {
            try {
                if (superProperties.has("distinct_id")) {
                    // Only stored here; it reaches Adjust only if applicationCreate runs after
                    // this call.
                    distinctId = superProperties.getString("distinct_id");
                    Logger.debugWithTag("adjust", "adjust init taDistinctId" + distinctId);
                }
                if (superProperties.has("ta_distinct_id")) {
                    String taDistinctId = superProperties.getString("ta_distinct_id");
                    // Unlike distinct_id, this value goes to Adjust immediately.
                    Adjust.addSessionCallbackParameter("ta_distinct_id", taDistinctId);
                    Logger.debugWithTag("adjust", "adjust ta_distinct_id" + taDistinctId);

                }
                if (superProperties.has("ta_account_id")) {
                    String taAccountId = superProperties.getString("ta_account_id");
                    Adjust.addSessionCallbackParameter("ta_account_id", taAccountId);
                    Logger.debugWithTag("adjust", "adjust ta_account_id" + taAccountId);
                }
            } catch (JSONException e) {
                Logger.logUnhandled(e);
            }

        }
    }

    @Override
    public void taEvent(String event, JSONObject jsonObj) {
        // Events with no token from the asset are dropped without logging.
        String eventToken = eventTokens.get(event);
        if (eventToken != null) {
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            // Matches any name containing this text, not only the exact name.
            if (event.contains("bamboo_pay_success")) {
                try {
                    int price = jsonObj.getInt("money");
                    String currency = jsonObj.getString("currency");
                    // money is in hundredths, so 499 with USD becomes revenue 4.99 USD. A missing
                    // field or null properties is caught, and the event is still tracked without
                    // revenue.
                    adjustEvent.setRevenue(price / 100d, currency);
                } catch (Exception e) {
                    Logger.logUnhandled(e);
                }
            }
            Adjust.trackEvent(adjustEvent);
        }
    }

    @Override
    public void taLogin(String accountId) {
        // Uses the same key as ta_account_id in setSuperProperties, so both paths feed one session
        // parameter.
        Adjust.addSessionCallbackParameter("ta_account_id", accountId);
    }
}
