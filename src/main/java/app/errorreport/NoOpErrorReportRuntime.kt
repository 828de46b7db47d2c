/*
 * Default runtime the manager holds until another is registered: every call does nothing, and
 * isPreInitialized reports false.
 */
package app.errorreport

import android.content.Context

object NoOpErrorReportRuntime : ErrorReportRuntime {
    override fun isPreInitialized(): Boolean = false

    override fun preInitialize(context: Context, config: ErrorReportConfig) = Unit

    override fun initialize(context: Context) = Unit
}
