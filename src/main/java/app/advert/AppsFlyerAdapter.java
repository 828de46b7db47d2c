/*
 * Forwards selected app analytics events to the AppsFlyer SDK. applicationCreate keeps the
 * application context, builds the shared AppsFlyerLib through initAppsFlyer and starts it. With no
 * dev key configured the instance stays null and later calls do nothing. taEvent renames known
 * events to AppsFlyer names, packs their properties into a value map, and drops any event whose
 * name ends up empty. acceptAgreement sets the device id as the customer user id once the SDK
 * exists.
 */
package app.advert;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AppConfig;
import callback.ApplicationCallback;
import callback.Callback;
import log.Logger;
import model.DeviceIdProvider;

public class AppsFlyerAdapter extends BaseAnalyticsAdapter {
    /**
     * Null until applicationCreate finds a dev key; acceptAgreement and taEvent check it before
     * use.
     */
    private AppsFlyerLib appsFlyer = null;
    /**
     * Application context, kept so logEvent can run without an activity.
     */
    private Context context;

    public AppsFlyerLib initAppsFlyer(Context context, ApplicationCallback initCallback) {
        String appsflyerDevKey = AppConfig.getInstance().getAppsflyerDevKey();
        // An empty or null key skips all SDK setup and returns null.
        if (!TextUtils.isEmpty(appsflyerDevKey)) {
            AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
            // The conversion and deep-link listeners have empty bodies, so attribution results are
            // not passed on.
            appsFlyer.init(appsflyerDevKey, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                }
            }, context);
            appsFlyer.subscribeForDeepLink(new DeepLinkListener() {
                @Override
                public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {
                }
            });
            return appsFlyer;
        } else {
            return null;
        }
    }

    @Override
    public void acceptAgreement(Activity activity, Callback<Void> callback) {
        // Before applicationCreate, or without a dev key, this does nothing.
        if (appsFlyer != null) {
            appsFlyer.setCustomerUserId(DeviceIdProvider.getDeviceId());
        }
    }

    @Override
    public void applicationCreate(Context context, ApplicationCallback initCallback) {
        this.context = context.getApplicationContext();
        appsFlyer = initAppsFlyer(context, initCallback);
        if (appsFlyer != null) {
            // The key is read again from AppConfig; initAppsFlyer already checked that it is
            // non-empty.
            String appsflyerDevKey = AppConfig.getInstance().getAppsflyerDevKey();
            appsFlyer.start(context, appsflyerDevKey,
                    new AppsFlyerRequestListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(int code, String error) {
                        }
                    });
        }
    }


    @Override
    public void taEvent(String eventName, JSONObject properties) {
        // Stays null for bamboo_addiction and ad_ events, which are logged without values.
        Map<String, Object> eventValues = null;
        switch (eventName) {
            // Login and register are renamed to AppsFlyer names; a missing open_id is sent as an
            // empty string.
            case "bamboo_account_login":
                String tjOpenid = properties.optString("open_id", "");
                eventValues = new HashMap<>();
                eventValues.put("open_id", tjOpenid);
                eventName = "af_account_login";
                break;
            case "bamboo_account_register":
                tjOpenid = properties.optString("open_id", "");
                eventValues = new HashMap<>();
                eventValues.put("open_id", tjOpenid);
                eventName = "af_complete_registration";
                break;
            // Retention events keep their own names.
            case "retention2":
            case "retention3":
            case "retention7":
                tjOpenid = properties.optString("open_id", "");
                eventValues = new HashMap<>();
                eventValues.put("open_id", tjOpenid);
                break;
            case "bamboo_role_enter":
            case "bamboo_role_create":
                String roleId = properties.optString("role_id", "");
                String serviceId = properties.optString("server_id", "");
                eventValues = new HashMap<>();
                eventValues.put("role_id", roleId);
                eventValues.put("server_id", serviceId);
                break;
            case "bamboo_pay_success":
                String sku = "";
                String currency = "";
                String platformOrderId = "";
                int price = 0;
                // Fields are read in order, and the first missing one throws, leaving it and the
                // later ones at their defaults. For example, without money the purchase is sent
                // with revenue 0 and an empty currency and order id.
                try {
                    sku = properties.getString("item_id");
                    price = properties.getInt("money");
                    currency = properties.getString("currency");
                    platformOrderId = properties.getString("order_id");
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                // money is in hundredths, so 1999 becomes 19.99.
                float revenue = price / 100f;
                eventValues = new HashMap<>();
                eventValues.put("af_content_id", sku);
                eventValues.put("af_revenue", revenue);
                eventValues.put("af_currency", currency);
                eventValues.put("af_order_id", platformOrderId);
                eventName = "af_purchase";
                break;
            case "bamboo_role_upgrade":
                // Missing fields are logged and left as empty strings.
                String roleLevel ="";
                roleId = "";
                serviceId = "";
                try {
                    roleId = properties.getString("role_id");
                    serviceId = properties.getString("server_id");
                    roleLevel = properties.getString("role_level");
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }
                eventValues = new HashMap<>();
                eventValues.put("role_id", roleId);
                eventValues.put("server_id", serviceId);
                eventValues.put("role_level", roleLevel);
                int level = 0;
                try {
                    level = Integer.parseInt(roleLevel);
                } catch (NumberFormatException e) {
                    // a missing or non-numeric level leaves the event unsent
                }
                // Only levels 1 to 8 are sent, named from the raw text: "3" gives
                // bamboo_role_upgrade_lv3 and "03" gives bamboo_role_upgrade_lv03, while 9, 0 or
                // "abc" clear the name.
                if (level <= 8 && level > 0) {
                    eventName += "_lv" + roleLevel;
                } else {
                    eventName = "";
                }
                break;
            case "bamboo_addiction":
                break;
            // Any other name is forwarded unchanged, and only if it starts with ad_.
            default:
                if (!eventName.startsWith("ad_")) {
                    eventName = "";
                }
        }

        // An empty name marks the event as dropped.
        if (!eventName.equals("")) {
            if (appsFlyer != null) {
                appsFlyer.logEvent(context, eventName, eventValues);
            }
        }
    }

}
