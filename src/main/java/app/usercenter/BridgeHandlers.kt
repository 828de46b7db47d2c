/*
 * Registers three bridge methods that check JSON params sent from the page, turn them into
 * AccountActions calls, and reply with success or a coded failure. For account.finish the steps
 * run in order: the reason is checked against a fixed set, the request is checked for a conflict
 * with the stored event, the event is reserved, and then a success reply is sent before the finish
 * is posted.
 */
package app.usercenter

import bridge2.WebMessageBridge
import org.json.JSONObject

internal object BridgeHandlers {
    fun register(bridge: WebMessageBridge, actions: AccountActions) {
        bridge.registerMethod("bridge.health") { _, reply ->
            reply(Result.success(JSONObject().put("status", true)))
        }
        bridge.registerMethod("account.finish") { params, reply ->
            val eventId = (params as? JSONObject)?.opt("eventId") as? String
            val reason = (params as? JSONObject)?.opt("reason") as? String
            // A missing or blank eventId, a missing reason, or a reason outside ALLOWED_REASONS
            // all fail with INVALID_PARAMS before any state changes.
            if (eventId.isNullOrBlank() || reason == null || reason !in ALLOWED_REASONS) {
                reply(Result.failure(WebMessageBridge.BridgeException("INVALID_PARAMS")))
            } else if (actions.isEventConflicting(eventId, reason)) {
                // A different event was already accepted
                reply(Result.failure(WebMessageBridge.BridgeException("INVALID_PARAMS")))
            } else {
                // An exact repeat of the stored eventId and reason also reaches this point.
                // reserveEvent returns true for it, so the second identical call is accepted too
                // and posts another finish.
                if (actions.reserveEvent(eventId, reason)) {
                    reply(Result.success(JSONObject().put("accepted", true)))
                    actions.finishLater()
                } else {
                    reply(Result.failure(WebMessageBridge.BridgeException("HANDLER_ERROR")))
                }
            }
        }
        bridge.registerMethod("userCenter.pageChanged") { params, reply ->
            val path = (params as? JSONObject)?.opt("path") as? String
            // Paths that carry a query string are refused, so only a bare path reaches the
            // listener.
            if (path == null || '?' in path) {
                reply(Result.failure(WebMessageBridge.BridgeException("INVALID_PARAMS")))
            } else {
                actions.notifyPath(path)
                reply(Result.success(null))
            }
        }
    }

    private val ALLOWED_REASONS = setOf("mobile_rebound", "cancellation_submitted", "session_expired", "current_device_revoked")
}
