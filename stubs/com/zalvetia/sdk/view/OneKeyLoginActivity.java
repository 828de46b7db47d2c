/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only. Needs a manifest
 * entry (com.zalvetia.sdk.view.OneKeyLoginActivity).
 */
package com.zalvetia.sdk.view;

import android.app.Activity;
import android.os.Bundle;

import com.zalvetia.sdk.OneKeyLoginManager;

/**
 * The auth page opened by OneKeyLoginManager.openLoginAuth. The manager builds its views and
 * reports its lifecycle.
 */
public class OneKeyLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OneKeyLoginManager.getInstance().onAuthPageCreated(this);
    }

    @Override
    public void onBackPressed() {
        if (!OneKeyLoginManager.getInstance().onAuthPageBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        OneKeyLoginManager.getInstance().onAuthPageDestroyed(this);
        super.onDestroy();
    }
}
