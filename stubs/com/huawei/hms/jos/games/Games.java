// Stand-in for the Huawei SDK class: hands out the game service's player and buoy clients.
package com.huawei.hms.jos.games;

import android.app.Activity;

public final class Games {
    public static PlayersClient getPlayersClient(Activity activity) { return new PlayersClient(activity); }

    public static BuoyClient getBuoyClient(Activity activity) { return new BuoyClient(); }
}
