/*
 * Mutable error-reporting settings that ErrorReportManager passes to the runtime's preInitialize.
 */
package app.errorreport

data class ErrorReportConfig(
    var appId: String = "",
    var isDev: Boolean = false,
    var isOverseas: Boolean = false,
    var crashSightId: String = "",
    var crashSightKey: String = ""
)
