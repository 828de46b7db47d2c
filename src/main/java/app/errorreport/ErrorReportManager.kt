/*
 * Routes app startup calls to one pluggable error-reporting runtime, which starts as the no-op
 * runtime and can be replaced through registerRuntime. Both entry points first try, once, to load
 * the runtime installer by reflection. preInitialize stores the config and context, while
 * initialize stores the context and also starts the crash-log reporter. The two request flags
 * record which calls have happened, so whichever call comes later, or a runtime registered
 * afterwards, can replay them. An initialize that arrives before preInitialize is deferred until
 * the config arrives.
 */
package app.errorreport

import android.content.Context
import app.crashlog.ErrorReporter
import com.selteto.errorreport.runtime.ErrorReportRuntimeInstaller
import log.Logger

object ErrorReportManager {
    /**
     * Guards the one-time install and every runtime swap in registerRuntime.
     */
    private val lock = Any()
    private var appContext: Context? = null
    private var config: ErrorReportConfig? = null
    private var runtime: ErrorReportRuntime = NoOpErrorReportRuntime
    private var installed: Boolean = false
    private var preInitRequested = false
    private var initRequested = false
    /**
     * The flag is checked outside the lock and again inside it, so only one caller runs
     * installRuntime. The flag is set before installing, so a failed install is never retried.
     */
    private fun installRuntimeOnce() {
        if (installed) {
            return
        }
        synchronized(lock) {
            if (!installed) {
                installed = true
                installRuntime()
            }
        }
    }

    @JvmStatic
    fun initialize(context: Context) {
        installRuntimeOnce()
        // The SDK's own crash upload (CrashHandler) starts with error reporting.
        ErrorReporter.install()
        appContext = context.applicationContext
        initRequested = true
        val safeConfig = config
        // Without a config the call stops here, but initRequested stays true, so a later
        // preInitialize calls runtime.initialize right after pre-initializing.
        if (safeConfig == null) {
            Logger.debugWithTag("ErrorReportManager", "initialize skipped because preInitialize was not called")
            return
        }

        Logger.debugWithTag(
            "ErrorReportManager",
            "initialize: runtime=${runtime.javaClass.simpleName}, preInitRequested=$preInitRequested, preInitStatus=${runtime.isPreInitialized()}"
        )

        runtime.initialize(appContext!!)
    }

    @JvmStatic
    fun preInitialize(context: Context, config: ErrorReportConfig) {
        installRuntimeOnce()
        appContext = context.applicationContext
        this.config = config
        preInitRequested = true
        Logger.debugWithTag(
            "ErrorReportManager",
            "preInitialize: runtime=${runtime.javaClass.simpleName}, appId=${config.appId}, hasCrashSightId=${config.crashSightId.isNotBlank()}, isDev=${config.isDev}, isOverseas=${config.isOverseas}"
        )
        runtime.preInitialize(appContext!!, config)
        Logger.debugWithTag("ErrorReportManager", "preInitialize: preInitStatus=${runtime.isPreInitialized()}")
        // Covers the order initialize-then-preInitialize: the deferred initialize runs now that
        // the config exists.
        if (initRequested) {
            runtime.initialize(appContext!!)
        }
    }

    @JvmStatic
    fun registerRuntime(runtime: ErrorReportRuntime) {
        synchronized(lock) {
            this.runtime = runtime
            val safeContext = appContext
            val safeConfig = config
            Logger.debugWithTag("ErrorReportManager", "registerRuntime: runtime=${runtime.javaClass.name}")
            // Replay needs both a context and a config. An initialize that had no config yet is
            // therefore not replayed to the new runtime until preInitialize supplies one.
            if (safeContext != null && safeConfig != null) {
                if (preInitRequested) {
                    runtime.preInitialize(safeContext, safeConfig)
                }
                if (initRequested) {
                    runtime.initialize(safeContext)
                }
            }
        }
    }

    private fun installRuntime() {
        runCatching {
            // invoke(null) calls install as a static method of the installer's class. On any
            // failure the current runtime, no-op by default, stays in place.
            ErrorReportRuntimeInstaller.javaClass.getDeclaredMethod("install").invoke(null)
            Logger.debugWithTag("ErrorReportManager", "install error report runtime success")
        }.onFailure { throwable ->
            when (throwable) {
                is ClassNotFoundException -> {
                    Logger.debugWithTag("ErrorReportManager", "error report runtime not found, keeping no-op runtime")
                }

                else -> {
                    // Reflection wraps exceptions thrown inside install, so a missing dependency
                    // shows up as the cause rather than as the thrown exception itself.
                    if (throwable.cause is ClassNotFoundException) {
                        Logger.debugWithTag("ErrorReportManager", "error report runtime dependency not found, keeping no-op runtime")
                    } else {
                        Logger.warnWithThrowable("ErrorReportManager", "install error report runtime failed", throwable)
                    }
                }
            }
        }
    }
}
