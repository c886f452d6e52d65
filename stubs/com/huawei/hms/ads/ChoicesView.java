// Stand-in for the Huawei SDK view that opens the ad choices.
package com.huawei.hms.ads;

import android.content.Context;
import android.view.View;

public final class ChoicesView extends View {
    public ChoicesView(Context context) { super(context); }
}
