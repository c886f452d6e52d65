// Stand-in for the Huawei SDK native ad container: it only holds the card's views; the setters
// register nothing.
package com.huawei.hms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.hms.ads.ChoicesView;

public final class NativeView extends FrameLayout {
    public NativeView(Context context) { super(context); }

    public void setChoicesView(ChoicesView view) { }
    public void setAdSourceView(View view) { }
    public void setMediaView(MediaView view) { }
    public void setTitleView(View view) { }
    public void setDescriptionView(View view) { }
    public void setCallToActionView(View view) { }
    public void setNativeAd(NativeAd ad) { }
    public void destroy() { removeAllViews(); }
}
