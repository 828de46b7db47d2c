/*
 * Cancel is separate from failure and carries neither a code nor a message.
 */
package callback;

import model.UserInfo;

/**
 * Login result listener (WelneVia.setLoginListener).
 */
public interface LoginCallback {
    void onSuccess(UserInfo userInfo);

    void onFail(int code, String msg);

    void onCancel();
}
