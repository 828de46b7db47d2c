/*
 * Sends share analytics events through the OpenLogService found by ServiceManager. Each public
 * track method builds a string map starting with func_name, adds extra fields, and encodes it to
 * JSON. reportBizLog then sends it under the "args" key with an action name, and writes a local
 * log line first. Both the service and the logger are resolved lazily on first use.
 */
package com.taptap.sdk.share.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString

internal object ShareTracker {

    internal val openLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * Created once under the module name and version. If it is null, reportBizLog still writes the
     * local log but skips the business report.
     */
    private val loggerHelper by lazy {
        openLogService.obtainOpenlog("TapShare", "4.8.2")
    }

    private fun reportBizLog(
        action: String,
        params: Map<String, String> = mapOf()
    ) {
        TapLogger.logi(
            "TapShareLog",
            "reportBizLog: action=$action, params=$params",
        )
        loggerHelper?.reportBusinessLog(
            action,
            params
        )
    }

    @JvmStatic
    fun trackStart(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = mapOf(),
    ) {
        // The defaults go in first, so any caller params with the keys func_name or session_id
        // overwrite them.
        val mutableMap = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        )
        mutableMap.putAll(params)
        // If encoding fails, the literal string "json convert error" is reported as args, so the
        // event is still sent.
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(mutableMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        reportBizLog(
            "start",
            mapOf(
                "args" to (args
                    ?: "json convert error")
            )
        )
    }

    @JvmStatic
    fun trackInit(
    ) {
        // The init event carries no session id, only func_name "init".
        val mutableMap = mutableMapOf(
            "func_name" to "init",
        )
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(mutableMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        reportBizLog(
            "init",
            mapOf(
                "args" to (args
                    ?: "json convert error")
            )
        )
    }

    @JvmStatic
    fun trackSuccess(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = mapOf(),
    ) {
        val mutableMap = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        )
        mutableMap.putAll(params)
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(mutableMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        reportBizLog("success",
            mapOf(
                "args" to (args
                    ?: "json convert error")
            ))
    }

    @JvmStatic
    fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = mapOf(),
        errorCode: Int? = null,
        errorMsg: String? = null
    ) {
        val mutableMap = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        )
        mutableMap.putAll(params)
        // Error fields are added after params, so they override any caller keys of the same name.
        // For example, trackFail("share", "s1", errorCode = 3) reports args
        // {"func_name":"share","session_id":"s1","error_code":"3"}.
        errorCode?.let { mutableMap["error_code"] = errorCode.toString() }
        errorMsg?.let { mutableMap["error_msg"] = errorMsg }
        val args = try {
            TapJson.json.encodeToString<Map<String, String>>(mutableMap)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        reportBizLog(
            "fail",
            mapOf(
                "args" to (args
                    ?: "json convert error")
            )
        )
    }
}
