/*
 * Models three login outcomes, each pairing an event name with a payload string; cancel is one
 * shared instance with an empty payload.
 */
package com.mibelix.game

sealed class LoginResult(private val eventName: String,  private val payload: String) {
    class LoginSuccess(payload: String):LoginResult("onLoginSuccess", payload)
    class LoginFailed(payload: String):LoginResult("onLoginFailed", payload)
    object LoginCancel:LoginResult("onLoginCancel", "")
    fun getEventName() = eventName

    /**
     * 获取事件参数
     */
    fun getPayload() = payload

}
