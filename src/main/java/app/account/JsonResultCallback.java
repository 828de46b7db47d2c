package app.account;

import org.json.JSONObject;

/**
 * JSON结果回调接口
 * 
 */
public interface JsonResultCallback {
    /**
     * 处理JSON结果
     * @param type 结果类型标识
     * @param result JSON结果对象
     */
    void onResult(String type, JSONObject result);
}
