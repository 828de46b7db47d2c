package com.selteto.common;

/**
 * Results of a third-party account SDK wrapper (TapTap, Kuaibao) for the init, login and logout it
 * was asked for. A wrapper reports each request exactly once, through one of these methods.
 */
public interface ThirdPartyAccountCallback {

    void onInitSuccess();

    void onInitFail(int code, String message);

    /**
     * userJson is the account server's user data for the signed-in player.
     */
    void onLoginSuccess(String userJson);

    void onLoginFail(int code, String message);

    void onLoginCancel();

    void onLogoutSuccess();

    void onLogoutFail(int code, String message);
}
