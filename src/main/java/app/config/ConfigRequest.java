package app.config;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置请求
 * 封装 SDK 配置信息请求
 */
public class ConfigRequest extends com.alipay.sdk.m.t.e {

    /**
     * Override this method for decorator/add additional config message
     *
     * @param reqInfo       real request content
     * @param commonParams  request common params
     * @param bizParams     business params
     * @return              request content
     */
    @Override
    public String a(com.alipay.sdk.m.w.a reqInfo, HashMap<String, String> commonParams, HashMap<String, String> bizParams) throws JSONException {
        // A null map is replaced so putAll has a target. A caller's map is modified in place.
        if (bizParams == null) {
            bizParams = new HashMap<>();
        }

        // ParamBuilder entries overwrite caller entries with the same key.
        bizParams.putAll(com.alipay.sdk.m.y.a.a(reqInfo));
        // Logs the whole business parameter map.
        com.alipay.sdk.m.y.g.d("mspl", "cf " +  bizParams);
        return super.a(reqInfo, commonParams, bizParams);
    }

    @Override
    public JSONObject a() throws JSONException{
        return com.alipay.sdk.m.t.e.a("sdkConfig", "obtain");
    }

    @Override
    public boolean c() {
        // This request is always enabled.
        return true;
    }

    @Override
    public String b() {
        return "5.0.0";
    }
}
