/*
 * Static entry point for reporting crashes, caught exceptions and error messages, and for
 * installing CrashHandler as the default handler. Throwables are first turned into stack-trace
 * text. report then caches each entry in the single LogStorage and uploads it through LogUploader.
 * On success the entry is removed, which rewrites the cache file, and every other cached entry is
 * sent again; on failure the entry stays cached. Nothing is cached or sent while AppConfig reports
 * dev mode.
 */
package app.crashlog;

import app.account.AppConfig;

import upload.LogUploader;
import http.ResponseCallback;

import log.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ErrorReporter {

    /**
     * Created on first use of this class; its constructor registers it with SdkManager.
     */
    private static final LogStorage storage = new LogStorage();

    static LogStorage getStorage() {
        return storage;
    }

    /**
     * Errors while saving are swallowed; fillInStackTrace only resets the exception's own trace,
     * so nothing is logged.
     */
    public static void flushStorage() {
        try {
            storage.saveToDisk();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    private static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }

    /**
     * callback may be null, as reportError and reportException pass; on success it runs after the
     * entry has left the cache.
     */
    private static void report(String model, LogType errorType, String tag, String logs, final ResponseCallback callback) {
        if (AppConfig.getInstance().isDev()) {  //Debug模式下不上报日志
            Logger.info("ErrorReporter", "Debug模式 忽略日志上报");
            return;
        }

        // 创建日志并加入缓存
        final LogEntry entry = new LogEntry(model, errorType, tag, logs);
        // Caching before the upload means a failed upload keeps the entry for uploadCachedLogs or
        // flushStorage.
        storage.addEntry(entry);

        // 上传完成移除缓存的日志
        LogUploader.upload(entry, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                getStorage().removeEntry(entry);
                //回调
                if (callback != null) {
                    callback.onSuccess(response);
                }
                //尝试上传其他待上传的日志
                getStorage().uploadCachedLogs();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.error("ErrorReporter", "onFail: " + errCode + "  " + errMsg);
                if (callback != null) {
                    callback.onFail(errCode, errMsg);
                }
            }
        });

    }

    public static void reportCrash(String model, Throwable throwable, ResponseCallback callback) {
        if (throwable != null) {
            reportThrowable(model, LogType.CRASH, "", throwable, callback);
        }
    }

    public static void reportError(String model, String tag, String errorMessage) {
        // A null or empty model or message drops the report silently; tag is not checked.
        if (isNotEmpty(model) && isNotEmpty(errorMessage)) {
            report(model, LogType.ERROR, tag, errorMessage, null);
        }
    }

    public static void reportException(String model, String tag, Exception exception) {
        if (isNotEmpty(model) && exception != null) {
            reportThrowable(model, LogType.EXCEPTION, tag, exception, null);
        }
    }

    /**
     * Keeps the current default handler inside the new CrashHandler so it still receives each
     * crash after the report.
     */
    public static void install() {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed once: a second CrashHandler would report every crash twice.
        if (defaultHandler instanceof CrashHandler) {
            return;
        }
        Thread.UncaughtExceptionHandler handler = new CrashHandler(defaultHandler);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * printStackTrace writes the full trace, causes included, into a string that becomes the
     * entry's logs; the IOException is declared by Writer.close.
     */
    private static void reportThrowable(String model, LogType errorType, String tag, Throwable throwable, ResponseCallback callback) {
        Writer writer = null;
        PrintWriter printWriter = null;
        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            writer.flush();
            String stackTrace = writer.toString();
            printWriter.close();
            writer.close();
            report(model, errorType, tag, stackTrace, callback);
        } catch (IOException e) {
            Logger.logUnhandled(e);
        }

    }

    /**
     * Saved by name in each cached line, and fromJson reads it back with valueOf, so a cached line
     * needs a constant name that still exists.
     */
    public enum LogType {
        CRASH,
        EXCEPTION,
        ERROR,
    }

}
