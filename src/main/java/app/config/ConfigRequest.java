package app.config;

import app.codec.BaseRequest;
import app.request.RequestInfo;
import app.trace.ParamBuilder;
import app.trace.TraceLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置请求
 * 封装 SDK 配置信息请求
 */
public class ConfigRequest extends BaseRequest {

    /**
     * Override this method for decorator/add additional config message
     *
     * @param reqInfo       real request content
     * @param commonParams  request common params
     * @param bizParams     business params
     * @return              request content
     */
    @Override
    public String buildRequest(RequestInfo reqInfo, HashMap<String, String> commonParams, HashMap<String, String> bizParams) throws JSONException {
        // A null map is replaced so putAll has a target. A caller's map is modified in place.
        if (bizParams == null) {
            bizParams = new HashMap<>();
        }

        // ParamBuilder entries overwrite caller entries with the same key.
        bizParams.putAll(ParamBuilder.build(reqInfo));
        // Logs the whole business parameter map.
        TraceLogger.log("mspl", "cf " +  bizParams);
        return super.buildRequest(reqInfo, commonParams, bizParams);
    }

    @Override
    public JSONObject getApiInfo() throws JSONException{
        return BaseRequest.buildApiInfo("sdkConfig", "obtain");
    }

    @Override
    public boolean isEnabled() {
        // This request is always enabled.
        return true;
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }
}
