// Stand-in for the Huawei SDK class: hands out the sign-in service and reads sign-in results.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public final class AccountAuthManager {
    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService(activity);
    }

    /** A result without an account (cancelled, or no data) fails; one with it authorises the app. */
    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra("account");
        if (account == null) return new Task<>(null, new IllegalStateException("sign-in cancelled"));
        AccountAuthService.state(HuaweiMobileServicesUtil.application).edit()
                .putString("account", account).putBoolean("signedIn", true).apply();
        return new Task<>(new AuthAccount(), null);
    }
}
