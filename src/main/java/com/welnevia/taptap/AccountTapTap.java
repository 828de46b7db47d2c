/*
 * Registers a login provider under the tag AccountTapTap; AbsentLoginSdk answers each of its
 * requests with the tag and message given here.
 */
package com.welnevia.taptap;

import com.welnevia.AbsentLoginSdk;

/**
 * Project wrapper over the TapTap login SDK, which is not part of this build: every request reports
 * "not available" (see AbsentLoginSdk).
 */
public class AccountTapTap extends AbsentLoginSdk {
    public AccountTapTap() {
        super("AccountTapTap", "TapTap 登录不可用");
    }
}
