/*
 * Hosts a share: onCreate picks the launcher by share_type and starts the target for a result with
 * request code 100, and onActivityResult maps the returned result code to a ShareManager
 * notification before finishing.
 */
package com.bilibili.bplus.followingshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShareTransFormActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1 means success and 2 means failure with an optional share_message; any
        // other code, or a different request code, counts as cancellation.
        if (100 == requestCode) {
            if (resultCode == 1) {
                ShareManager.getInstance().notifySucceeded();
            } else if (resultCode == 2) {
                String message = data != null ? data.getStringExtra("share_message") : null;
                ShareManager.getInstance().notifyFailed(100, message);
            } else {
                ShareManager.getInstance().notifyCancelled();
            }
        } else {
            ShareManager.getInstance().notifyCancelled();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            // Only types 1 and 2 launch anything, and both return without finishing so the
            // activity stays to receive the result; any other value reports failure code 5 and
            // finishes.
            int sType = intent.getIntExtra("share_type", 0);
            if (sType == 1) {
                //带图分享页面
                new ShareLauncher().startShareWithImages(this, bundle, 100);
                return;
            } else if (sType == 2) {
                //纯文字分享页面
                new ShareLauncher().startShare(this, bundle, 100);
                return;
            } else {
                ShareManager.getInstance().notifyFailed(5,
                        getString(ShareResources.bili_dynamic_not_support_type));
            }
        } else {
            ShareManager.getInstance().notifyCancelled();
        }
        finish();
    }

}
