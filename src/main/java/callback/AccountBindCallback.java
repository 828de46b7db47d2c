/*
 * Success carries two values, the user and the binding result as a PayResponse; failure carries
 * only an int code and a message.
 */
package callback;

import model.PayResponse;
import model.UserInfo;

/**
 * Result of a guest upgrade or account binding in the user center
 * (WelneVia.setAnalyticsListener). On success it gets the user and the bound third-party account.
 */
public interface AccountBindCallback {
    void onSuccess(UserInfo userInfo, PayResponse bindInfo);

    void onFail(int code, String msg);
}
