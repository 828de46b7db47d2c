/*
 * Receives the outcome of a login: success with a result and an error object, cancel, or failure.
 */
package app.account;

import model.PayError;
import model.PayResult;

public interface LoginCallback {

    void onSuccess(PayResult loginResponse, PayError error);

    void onCancel(PayResult loginResponse);

    void onFailure(PayResult loginResponse);
}
