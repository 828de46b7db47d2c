/*
 * All three outcomes receive a PayResult; only error adds a PayError.
 */
package callback;

import model.PayError;
import model.PayResult;

/**
 * Result of one payment or order query in the Renralix game SDK (GameSdk.pay, GameSdk.queryOrder).
 * Not the game-facing payment listener, which is {@link listener.PayCallback}.
 */
public interface PayCallback {
    void onSuccess(PayResult result);

    void onCancel(PayResult result);

    void onError(PayResult result, PayError error);
}
