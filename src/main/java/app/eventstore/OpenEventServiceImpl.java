/*
 * Forwards each event name and its JSON extras unchanged to SdkConfig.sendEvent.
 */
package app.eventstore;

import com.bytedance.sdk.open.aweme.core.OpenEventService;

import org.json.JSONObject;

public class OpenEventServiceImpl implements OpenEventService {

    @Override
    public void sendEventV3(String eventName, JSONObject extra){
        SdkConfig.sendEvent(eventName, extra);
    }
}
