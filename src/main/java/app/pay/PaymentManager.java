/*
 * Process-wide payment entry point. getInstance lazily creates one PaymentManager, and init stores
 * the Application, creates the PaymentManager2, initialises SdkManager and enables the SDK.
 * initSdk and pay just forward to that PaymentManager2, which is held in a static field, so they
 * need init to have run first.
 */
package app.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.account.LoginCallback;
import app.account.SdkManager;

import app.crashlog.ErrorReporter;

import log.Logger;

public class PaymentManager {

    private static PaymentManager instance;

    /**
     * Double-checked creation: the unlocked null check avoids locking after the first call, and
     * the second check inside the lock stops two threads from both creating an instance.
     */
    public static PaymentManager getInstance() {
        if (instance != null)
            return instance;
        synchronized (PaymentManager.class) {
            if (instance == null)
                instance = new PaymentManager();
        }
        return instance;
    }

    public static Application application;
    public static PaymentManager2 paymentSdk;

    public void initSdk(Context activity, LoginCallback callback) {
        paymentSdk.init(activity, callback);
    }

    public Context getApplication() {
        return application;
    }

    public PaymentManager2 getPaymentSdk() {
        return paymentSdk;
    }

    public void init(Application application) {
        // Only the first call proceeds. application is set first inside the try, so even an init
        // that throws is not repeated.
        if (PaymentManager.application != null)
            return;

        Logger.info("Payment", "Init Version:1.0.136");
        try {
            PaymentManager.application = application;
            paymentSdk = new PaymentManager2();

            SdkManager.getInstance().init(application);
            paymentSdk.enable();
        } catch (Exception exception) {
            Logger.logUnhandled(exception);
            ErrorReporter.reportException("ExamplePayment", "Payment_init", exception);
        }
    }

    public void pay(Activity activity, PaymentInfo info, LoginCallback callback) {
        paymentSdk.pay(activity, info, callback);
    }
}
