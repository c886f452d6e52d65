// Stand-in for the Huawei SDK class: gives the signed-in player, and fails while nobody is signed in.
package com.huawei.hms.jos.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.support.account.service.AccountAuthService;

public final class PlayersClient {
    private final SharedPreferences state;

    PlayersClient(Context context) { state = AccountAuthService.state(context); }

    public Task<Player> getGamePlayer() {
        if (!state.getBoolean("signedIn", false)) return new Task<>(null, new IllegalStateException("not signed in"));
        return new Task<>(new Player(), null);
    }
}
