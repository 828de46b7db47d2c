/*
 * Stand-in for the CrashSight-backed error report runtime of the feature:errorreport module. That
 * runtime is built on Tencent's CrashSight SDK, which Maven Central does not serve, so this one
 * answers as if no crash reporting backend is available: nothing is ever started or reported.
 */
package errorreport

import android.content.Context
import app.errorreport.ErrorReportConfig
import log.Logger

/**
 * Registered by ErrorReportRuntimeInstaller. Without the CrashSight SDK it never counts as
 * pre-initialized, so ErrorReportManager reports the same state as with the no-op runtime.
 */
object ErrorReportRuntime : app.errorreport.ErrorReportRuntime {
    override fun isPreInitialized(): Boolean = false

    override fun preInitialize(context: Context, config: ErrorReportConfig) {
        Logger.warn("ErrorReportRuntime", "CrashSight SDK not available, appId=${config.appId} not reported")
    }

    override fun initialize(context: Context) {
        Logger.warn("ErrorReportRuntime", "CrashSight SDK not available, initialize ignored")
    }
}
