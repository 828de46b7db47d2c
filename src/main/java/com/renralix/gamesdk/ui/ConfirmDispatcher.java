/*
 * Maps an integer action code to a confirm listener or callback. 1 confirms if a listener exists,
 * 2 cancels and 3 closes; any other code does nothing.
 */
package com.renralix.gamesdk.ui;

final class ConfirmDispatcher {
    interface ConfirmCallback {
        void onCancel();

        void onMessage(String title, String message);

        void onClose();
    }

    ConfirmDispatcher() {
    }

    static void dispatch(int action, String title, String message, ConfirmClickListener listener, ConfirmCallback callback) {
        if (action == 1) {
            if (listener != null) {
                listener.onConfirm();
            }
        } else if (action == 2) {
            callback.onCancel();
        } else if (action == 3) {
            callback.onClose();
        } else if (action == 4 && title != null && message != null) {
            callback.onMessage(title, message);
        }
    }
}
