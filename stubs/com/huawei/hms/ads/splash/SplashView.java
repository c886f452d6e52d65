// Stand-in for the Huawei SDK splash ad: a full-screen placeholder with the given logo and name that
// dismisses itself after 5 s; pauseView holds that countdown and resumeView restarts it.
package com.huawei.hms.ads.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.ads.AdParam;

/**
 * Any non-empty ad ID shows a local placeholder and reports it loaded and shown at once, unlike
 * the Huawei SDK, which requests the ad over the network first; an empty ID fails with code 1.
 */
public final class SplashView extends FrameLayout {
    public interface SplashAdLoadListener {
        void onAdLoaded();
        void onAdFailedToLoad(int error);
        void onAdDismissed();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private int logo, name;
    private SplashAdDisplayListener display;
    private SplashAdLoadListener listener;
    private final Runnable dismiss = () -> { if (listener != null) listener.onAdDismissed(); };

    public SplashView(Context context) { super(context); }

    public void setLogoResId(int id) { logo = id; }
    public void setMediaNameResId(int id) { name = id; }
    public void setAdDisplayListener(SplashAdDisplayListener display) { this.display = display; }

    public void load(String adId, int orientation, AdParam param, SplashAdLoadListener listener) {
        if (adId.isEmpty()) { listener.onAdFailedToLoad(1); return; }
        this.listener = listener;
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER); page.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(getContext()); image.setImageResource(logo); page.addView(image);
        TextView label = new TextView(getContext()); label.setText(getContext().getString(name) + " · Ad " + adId);
        label.setTextColor(Color.BLACK); page.addView(label);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(view -> { if (display != null) display.onAdClick(); });
        listener.onAdLoaded();
        if (display != null) display.onAdShowed();
        main.postDelayed(dismiss, 5_000L);
    }

    public void pauseView() { main.removeCallbacks(dismiss); }

    public void resumeView() {
        main.removeCallbacks(dismiss);
        if (listener != null) main.postDelayed(dismiss, 5_000L);
    }

    public void destroyView() {
        main.removeCallbacks(dismiss);
        listener = null;
        removeAllViews();
    }
}
