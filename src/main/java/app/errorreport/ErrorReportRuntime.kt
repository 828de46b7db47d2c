/*
 * Backend that ErrorReportManager drives through preInitialize with config, then initialize.
 */
package app.errorreport

import android.content.Context

interface ErrorReportRuntime {
    fun isPreInitialized(): Boolean

    fun preInitialize(context: Context, config: ErrorReportConfig)

    fun initialize(context: Context)
}
