package app.cps;

import log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON操作辅助类
 * 核心功能：
 *   1. 安全读写JSON数据（避免空指针/格式异常）
 *   2. 提供常用类型（String/Int/Long/Boolean/Object/JSONArray）的便捷操作
 *   3. 自动处理异常（捕获JSONException并打印日志）
 */
public class JsonHelper {

    /** 核心JSON对象 */
    private JSONObject json;
    /** 日志标签 */
    private String tag = "JSONHelper";

    /**
     * 默认构造器：初始化空JSON对象
     */
    public JsonHelper(){
        this.json = new JSONObject();
    }

    /**
     * 字符串构造器：解析JSON字符串
     * @param jsonStr 待解析的JSON字符串
     */
    public JsonHelper(String jsonStr) {
        // Null, empty or malformed input all leave an empty object, so json is never null after
        // construction. Callers cannot tell a parse failure from empty input.
        if(jsonStr == null || jsonStr.length() <=0) {
            this.json = new JSONObject();
            return;
        }
        try {
            this.json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 记录JSON解析异常，初始化空对象
            this.json = new JSONObject();
        }
    }

    /**
     * JSONObject构造器：直接包装已有JSONObject
     * @param temp 已有JSONObject对象
     */
    public JsonHelper(JSONObject temp) {
        if(temp == null) {
            this.json = new JSONObject();
        } else {
            // The given object is wrapped, not copied. Writes through this helper change the
            // caller's object, and the reverse.
            this.json = temp;
        }
    }

    /**
     * 获取布尔值（带默认值）
     * @param key 键名
     * @param defaultn 默认值（异常/键不存在时返回）
     * @return 读取到的布尔值/默认值
     */
    public boolean getBoolean(String key, boolean defaultn) {
        boolean rep = defaultn;
        if(this.json == null) return rep;
        try {
            // A missing key throws and is logged, so reading an optional key logs on every call.
            // optInt is the only getter that stays silent.
            rep = this.json.getBoolean(key);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 异常时返回默认值，不抛异常
        }
        return rep;
    }

    /**
     * 获取整数（带默认值）
     * @param key 键名
     * @param defaultn 默认值（异常/键不存在时返回）
     * @return 读取到的整数/默认值
     */
    public int getInt(String key,int defaultn) {
        int rep = defaultn;
        if(this.json == null) return rep;
        try {
            // Numbers and numeric strings are coerced, and a double such as 3.9 becomes 3.
            rep = this.json.getInt(key);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 异常时返回默认值
        }
        return rep;
    }

    /**
     * 获取JSONArray（无默认值）
     * @param key 键名
     * @return 读取到的JSONArray/null（异常时）
     */
    public JSONArray getJsonArray(String key) {
        JSONArray rep = null;
        try {
            // Unlike the other getters, this returns null for a missing or non-array value.
            rep = this.json.getJSONArray(key);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 异常时返回null
        }
        return rep;
    }

    /**
     * 获取嵌套JSONObject（返回封装的JsonHelper）
     * @param key 键名
     * @return 嵌套对象的JsonHelper/空JsonHelper（异常时）
     */
    public JsonHelper getObject(String key) {
        try {
            // opt does not throw. An array, string or missing value yields a new, detached empty
            // helper, so writes to it never reach this object.
            Object obj = this.json.opt(key);
            if (obj instanceof JSONObject) {
                JSONObject temp = (JSONObject) obj;
                return new JsonHelper(temp);
            }
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
        // 非对象或异常时返回空对象，确保调用方无需判空
        return new JsonHelper();
    }

    /**
     * 获取长整数（带默认值）
     * @param key 键名
     * @param dft 默认值（异常/键不存在时返回）
     * @return 读取到的长整数/默认值
     */
    public long getLong(String key, long dft) {
        long rep = dft;
        if(this.json == null) return rep;
        try {
            rep = this.json.getLong(key);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 异常时返回默认值
        }
        return rep;
    }

    /**
     * 获取字符串（无默认值，空时返回空串）
     * @param key 键名
     * @return 读取到的字符串/空串（异常时）
     */
    public String getString(String key) {
        String rep = "";
        if(this.json == null) return rep;
        try {
            // Non-string values come back in string form, e.g. 5 as "5".
            rep = this.json.getString(key);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 异常时返回空串，避免null
        }
        return rep;
    }

    /**
     * 判断是否包含指定key
     * @param key 键名
     * @return true=包含，false=不包含
     */
    public boolean hasKey(String key){
        return this.json.has(key);
    }

    /**
     * 判断JSON是否为空
     * @return true=空，false=非空
     */
    public boolean isEmpty() {
        return (this.json.length() <= 0);
    }

    /**
     * 获取原生JSONObject
     * @return 内部维护的JSONObject
     */
    public JSONObject getJsonObject() {
        return this.json;
    }

    /**
     * 判断JSON是否非空
     * @return true=非空，false=空
     */
    public boolean isNotEmpty() {
        return (this.json.length() > 0);
    }

    /**
     * 安全获取整数（带默认值，无异常）
     * @param key 键名
     * @param defaultn 默认值（键不存在时返回）
     * @return 读取到的整数/默认值
     */
    public int optInt(String key, int defaultn){
        return this.json.optInt(key ,defaultn);
    }

    /**
     * 写入整数（链式调用）
     * @param key 键名
     * @param value 待写入值
     * @return 当前JsonHelper（方便链式调用）
     */
    public JsonHelper putInt(String key, int value) {
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 打印异常，不影响后续操作
        }
        return this;
    }

    /**
     * 写入字符串（自动处理null，链式调用）
     * @param key 键名
     * @param value 待写入值（null/空时转为空串）
     * @return 当前JsonHelper（方便链式调用）
     */
    public JsonHelper putString(String key, String value) {
        try {
            // Null and empty both store "", so the key is always present afterwards.
            if(value == null || value.length() < 1)
                value = "";
            this.json.put(key, value);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 打印异常，避免写入失败导致崩溃
        }
        return this;
    }

    /**
     * 写入嵌套JSONObject（自动处理null，链式调用）
     * @param key 键名
     * @param value 待写入值（null时转为空JSONObject）
     * @return 当前JsonHelper（方便链式调用）
     */
    public JsonHelper putObject(String key, JSONObject value) {
        try {
            // A null value stores an empty object, so the key is always present afterwards.
            if(value == null)
                value = new JSONObject();
            this.json.put(key, value);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 打印异常，避免写入失败导致崩溃
        }
        return this;
    }

    /**
     * 写入布尔值（链式调用）
     * @param key 键名
     * @param defaultn 待写入值
     * @return 当前JsonHelper（方便链式调用）
     */
    public JsonHelper putBoolean(String key, boolean defaultn) {
        try {
            this.json.put(key, defaultn);
        } catch (JSONException e) {
            Logger.logUnhandled(e);
            // 打印异常，不影响后续操作
        }
        return this;
    }

    /**
     * 转换为JSON字符串
     * @return 内部JSONObject的字符串形式
     */
    @Override
    public String toString(){
        String rep = "{}";
        try {
            // "{}" is returned only if toString throws.
            rep = this.json.toString();
        } catch (Exception e) {
            Logger.logUnhandled(e);
            // 返回默认空JSON字符串，避免返回null
        }
        return rep;
    }
}
