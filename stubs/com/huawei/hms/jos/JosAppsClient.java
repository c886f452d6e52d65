// Stand-in for the Huawei SDK class: init succeeds and keeps the anti-addiction callback, which the
// game service calls when the player must stop.
package com.huawei.hms.jos;

import com.huawei.hmf.tasks.Task;

public final class JosAppsClient {
    public static AntiAddictionCallback antiAddiction;

    public Task<Void> init(AppParams params) {
        antiAddiction = params.antiAddiction;
        return new Task<>(null, null);
    }
}
