// Stand-in for the Huawei SDK sign-in service. HMS Core's sign-in state is kept in the app's
// preferences "hms-stand-in": "account" once this app was authorised, "signedIn" while signed in.
package com.huawei.hms.support.account.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.result.AuthAccount;

public final class AccountAuthService {
    private final SharedPreferences state;

    public AccountAuthService(Context context) { state = state(context); }

    public static SharedPreferences state(Context context) {
        return context.getApplicationContext().getSharedPreferences("hms-stand-in", Context.MODE_PRIVATE);
    }

    public Task<AuthAccount> silentSignIn() {
        String account = state.getString("account", null);
        if (account == null) return new Task<>(null, new IllegalStateException("app not authorised"));
        state.edit().putBoolean("signedIn", true).apply();
        return new Task<>(new AuthAccount(), null);
    }

    /** Opens HMS Core's sign-in screen, which answers with the signed-in account in "account". */
    public Intent getSignInIntent() { return new Intent("com.huawei.hms.account.SIGN_IN"); }

    public Task<Void> signOut() {
        state.edit().putBoolean("signedIn", false).apply();
        return new Task<>(null, null);
    }

    public Task<Void> cancelAuthorization() {
        if (!state.contains("account")) return new Task<>(null, new IllegalStateException("app not authorised"));
        state.edit().clear().apply();
        return new Task<>(null, null);
    }
}
