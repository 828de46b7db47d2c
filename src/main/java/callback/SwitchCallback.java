/*
 * Same shape as the login listener: the user on success, and a separate cancel.
 */
package callback;

import model.UserInfo;

/**
 * Switch-account result listener (WelneVia.setRoleListener).
 */
public interface SwitchCallback {
    void onSuccess(UserInfo userInfo);

    void onFail(int code, String msg);

    void onCancel();
}
