/*
 * Fallback channel bridge with no channel identity: both getters return empty strings, and events
 * go to AdvertApi.reportServerEvent.
 */
package app.advert;

import android.app.Activity;

import app.cps.JsonHelper;

public class DefaultChannelBridge implements ChannelBridge {
    @Override
    public String getChannelUserId(Activity activity) {
        return "";
    }

    @Override
    public void trackEvent(String eventName, JsonHelper properties) {
        // Only PURCHASE passes an order id from cp_order_id and an amount from money; other events
        // send empty strings. Putting the literal first also handles a null name.
        if ("PURCHASE".equals(eventName)) {
            String orderId = properties.getString("cp_order_id");
            String amount = properties.getString("money");
            AdvertApi.reportServerEvent(eventName, orderId, amount);
        } else {
            AdvertApi.reportServerEvent(eventName, "", "");
        }
    }

    @Override
    public String getChannelToken(Activity activity, boolean initReset) {
        return "";
    }


}
