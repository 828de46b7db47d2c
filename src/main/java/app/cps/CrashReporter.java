/*
 * Builds crash-report metadata and sends JSON events to BambooAnalytics, reaching its get() and
 * taEvent(String, JSONObject) methods through reflection that is resolved once and cached in
 * static fields. buildCrashInfo combines an id, a name and a timestamp, all taken from one Date,
 * with version and device data from AppInfo and DeviceInfo. The report methods wrap error fields
 * into a JSONObject and hand it to uploadLog. uploadLog resolves the methods on first use and
 * returns quietly if a method or the instance is missing.
 */
package app.cps;

import com.welnevia.BambooAnalytics;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 崩溃日志上报工具：将应用基础信息转换为JSON格式，并上传事件至BambooAnalytics
 * 核心功能：封装日志ID生成、基础信息拼装、日志上传等能力，通过反射调用SDK
 */
public class CrashReporter {
    // 防重复初始化标识（volatile保证多线程可见性）
    private static volatile boolean initialized = false;
    // BambooAnalytics.get()（获取分析器实例）
    private static volatile Method bambooGetMethod = null;
    // 事件上传方法：BambooAnalytics.taEvent(String, JSONObject)
    private static volatile Method taEventMethod = null;

    /**
     * 构建崩溃日志基础信息
     * 包含：日志ID、日志名、应用版本、设备型号、系统版本、上报时间
     * @return 结构化的崩溃基础信息JSON对象
     */
    public static JSONObject buildCrashInfo() {
        // Each group of puts has its own try, so a JSONException in the id block still lets the
        // device block run.
        JSONObject info = new JSONObject();
        // One Date feeds log_id, log_name and timestamp, so all three show the same second.
        Date now = new Date();

        // 1. 填充日志唯一标识信息（日志ID+可读日志名）
        try {
            // The id format is android_ + 32 hex characters + _yyyyMMddHHmmss, 55 characters in
            // all.
            info.put("log_id", generateLogId(now));
            SimpleDateFormat nameFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault());
            info.put("log_name", "Crash_" + nameFormat.format(now)); // 日志名示例：Crash_2024-03-20_14:30:00
        } catch (JSONException ignored) {
            // 忽略JSON异常，不影响核心上报流程
        }

        // 2. 填充设备与应用基础信息
        try {
            info.put("app_version", AppInfo.getVersionCode()); // 应用版本码
            info.put("device_model", DeviceInfo.getModel()); // 设备型号
            info.put("os_version", DeviceInfo.getSdkVersionName()); // 系统版本（如：12）
            // 时间格式化：yyyy-MM-dd HH:mm:ss
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            info.put("timestamp", timeFormat.format(now));
        } catch (JSONException ignored) {
            // 忽略JSON异常
        }

        return info;
    }

    /**
     * 生成唯一日志ID
     * 规则：前缀（android_）+ 去除横线的UUID + 时间戳（_yyyyMMddHHmmss）
     * @param now 当前时间
     * @return 唯一日志ID
     */
    private static String generateLogId(Date now) {
        String prefix = "android_";
        // A UUID's 36-character text minus its four hyphens leaves 32 hex characters; the
        // 8-character prefix and 15-character time suffix are added around it.
        String uuid = UUID.randomUUID().toString().replaceAll("-", ""); // 生成UUID并去除横线
        // 格式化时间（yyyyMMddHHmmss）
        SimpleDateFormat idFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        String timestamp = idFormat.format(now);

        return prefix + uuid + timestamp;
    }

    /**
     * 初始化分析SDK反射方法
     * 反射获取BambooAnalytics核心方法
     * 线程安全：双重检查锁定（DCL）
     */
    private static void initReflection() {
        // Fast path: once the flag is set, callers skip the lock entirely; volatile makes the
        // cached Method fields visible to them.
        if (initialized) {
            return;
        }

        synchronized (CrashReporter.class) {
            if (initialized) {
                return;
            }

            try {
                // 1. 初始化BambooAnalytics.get()（获取单例实例）
                bambooGetMethod = BambooAnalytics.class.getMethod("get");
                // 2. 初始化BambooAnalytics.taEvent(String, JSONObject)（上传事件日志）
                taEventMethod = BambooAnalytics.class.getMethod("taEvent", new Class[]{String.class, JSONObject.class});
            } catch (Throwable ignored) {
                // 方法不可用时忽略反射异常
            }

            // The flag is set even when a lookup failed, so a missing method is never looked up
            // again and every later uploadLog returns at the null check; if only taEvent is
            // missing, get stays cached but is never used.
            initialized = true;
        }
    }

    /**
     * 上传日志到BambooAnalytics
     * @param eventName 事件名
     * @param data 日志数据（JSON格式）
     */
    public static void uploadLog(String eventName, JSONObject data) {
        try {
            initReflection(); // 确保反射方法已初始化

            // Both methods must have resolved; otherwise the event is dropped without logging.
            if (bambooGetMethod == null || taEventMethod == null) {
                return;
            }
            // 反射调用静态方法get()获取BambooAnalytics实例
            Object analyticsInstance = bambooGetMethod.invoke(null);
            if (analyticsInstance == null) {
                return;
            }
            // 日志打印：格式为 "upload [事件名]: [日志JSON]"
            Logger.info("HttpLogReport", "upload " + eventName + ": " + data.toString());

            // 反射调用taEvent方法，通过实例调用上传方法（非静态方法）
            taEventMethod.invoke(analyticsInstance, eventName, data);
        } catch (Throwable t) {
            // 捕获所有反射异常（如实例获取失败、方法调用异常、SDK内部错误），不影响主流程
        }
    }

    /**
     * 上报客户端错误信息
     * 封装为bamboo_client_error事件，包含错误类型和描述
     *
     * @param errorType        错误类型
     * @param errorDescription 错误描述
     */
    public static void reportClientError(String errorType, String errorDescription) {
        // The three optional fields are passed as empty strings, so client-error events always
        // carry the same five keys.
        reportClientErrorDetail(errorType, errorDescription, "", "", "");
    }

    /**
     * 上报客户端错误信息（带详细错误信息）
     * 上传到bamboo_client_error事件
     * 
     * @param errorType 错误类型
     * @param errorDescription 错误描述
     * @param errorCode 错误码（可选）
     * @param errorDomain 错误来源域（可选）
     * @param errorMessage 错误消息（可选）
     */
    public static void reportClientErrorDetail(String errorType, String errorDescription,
                                                String errorCode, String errorDomain, String errorMessage) {
        try {
            // 构建JSON数据
            JSONObject msgJson = new JSONObject();
            msgJson.put("error_type", errorType);
            msgJson.put("error_description", errorDescription);
            // Null optional fields become empty strings; errorType and errorDescription are put as
            // given, and JSONObject.put with a null value removes that key instead of storing
            // null.
            msgJson.put("error_code", errorCode != null ? errorCode : "");
            msgJson.put("error_domain", errorDomain != null ? errorDomain : "");
            msgJson.put("error_message", errorMessage != null ? errorMessage : "");
            
            // 上传到bamboo_client_error事件
            uploadLog("bamboo_client_error", msgJson);
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }

    /**
     * 上报SDK错误，上传到bamboo_android_sdk_error事件
     */
    public static void reportSdkError(String errorType, String errorDescription) {
        try {
            JSONObject msgJson = new JSONObject();
            msgJson.put("error_type", errorType);
            msgJson.put("error_description", errorDescription);
            // SDK-error events carry only the two fields, unlike client-error events.
            uploadLog("bamboo_android_sdk_error", msgJson);
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }
}
