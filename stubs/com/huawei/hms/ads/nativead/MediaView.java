// Stand-in for the Huawei SDK view that shows a native ad's media; here a grey area.
package com.huawei.hms.ads.nativead;

import android.content.Context;
import android.view.View;

public final class MediaView extends View {
    public MediaView(Context context) { super(context); setBackgroundColor(0xFFBDBDBD); }
}
