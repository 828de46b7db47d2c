/*
 * Each platform has its own success method taking only the code, while one failure method covers
 * them all, told apart by the platform string.
 */
package com.base.socializelib.interfcace;

/**
 * Result of a social-platform login (WeChat, Bilibili, Apple). Success hands back the platform's
 * authorization code, which the caller exchanges on its server; failure names the platform
 * ("WEIXIN", "BILI", "DYNAMIC") and gives a message for the player.
 */
public interface ILoginListener {

    void onWeChatLoginSuccess(String code);

    void onBiliLoginSuccess(String code);

    void onAppLoginSuccess(String code);

    void onFailure(String platform, String message);
}
