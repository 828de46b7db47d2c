/*
 * Registers the ErrorReportRuntime object with ErrorReportManager through one static install call
 * that Java code can use.
 */
package com.selteto.errorreport.runtime

import app.errorreport.ErrorReportManager
import errorreport.ErrorReportRuntime

object ErrorReportRuntimeInstaller {
    @JvmStatic
    fun install() {
        ErrorReportManager.registerRuntime(ErrorReportRuntime)
    }
}
