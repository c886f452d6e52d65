// Stand-in for the Huawei SDK class: the game service's init parameters.
package com.huawei.hms.jos;

import com.huawei.hms.support.account.request.AccountAuthParams;

public final class AppParams {
    final AntiAddictionCallback antiAddiction;

    public AppParams(AccountAuthParams params, AntiAddictionCallback antiAddiction) { this.antiAddiction = antiAddiction; }
}
