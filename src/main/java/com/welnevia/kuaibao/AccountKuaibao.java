/*
 * Registers a login provider under the tag AccountKuaibao; AbsentLoginSdk answers every request
 * from it using the tag and message passed here.
 */
package com.welnevia.kuaibao;

import com.welnevia.AbsentLoginSdk;

/**
 * Project wrapper over the HaoYouKuaiBao (Kuaibao) login SDK, which is not part of this build: every request reports
 * "not available" (see AbsentLoginSdk).
 */
public class AccountKuaibao extends AbsentLoginSdk {
    public AccountKuaibao() {
        super("AccountKuaibao", "好游快爆登录不可用");
    }
}
