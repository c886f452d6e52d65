/*
 * Loads one native ad and shows it in a dialog over the activity, with a close button above the
 * ad. The package-level show() first clears any earlier card through hide(), records the current
 * generation and starts an async load. The loaded callback switches to the UI thread and destroys
 * the ad if hide() has run since then or the activity is ending. Otherwise content() builds the
 * ad's view tree and the private show() wraps it in a dialog sized to the screen. hide() destroys
 * the dialog, view and ad, and it handles both closing the card and render failures.
 */
package com.velvonix.h5shell;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.ChoicesView;
import com.huawei.hms.ads.nativead.MediaView;
import com.huawei.hms.ads.nativead.NativeAd;
import com.huawei.hms.ads.nativead.NativeAdLoader;
import com.huawei.hms.ads.nativead.NativeView;

final class HuaweiNativeCard {
    private final Activity activity;
    private Dialog dialog;
    private NativeAd ad;
    private NativeView view;
    // Bumped on every hide() so that late load callbacks are discarded.
    private int generation;
    HuaweiNativeCard(Activity a){activity=a;}
    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(12) gives 33 + 0.5
     * = 33.5, which truncates to 33.
     */
    private int dp(int value){return (int)(value*activity.getResources().getDisplayMetrics().density+.5f);}
    /**
     * Can be called repeatedly, because each resource is nulled after it is released. The
     * generation is bumped first, so any load still in flight no longer matches.
     */
    void hide(){generation++;if(dialog!=null){dialog.dismiss();dialog=null;}if(view!=null){view.destroy();view=null;}if(ad!=null){ad.destroy();ad=null;}}
    /**
     * gen is captured after hide() has bumped the counter. An empty adId therefore only clears the
     * current card.
     */
    void show(String adId, String scene){hide();int gen=generation;if(adId.isEmpty())return;Log.i("H5Apk","huawei native loading scene="+scene);
        // A stale ad is destroyed at once, not kept. If content() or show() throws, hide()
        // destroys the ad that was just assigned.
        new NativeAdLoader.Builder(activity,adId).setNativeAdLoadedListener(a->activity.runOnUiThread(()->{if(gen!=generation||activity.isFinishing()||activity.isDestroyed()){a.destroy();return;}ad=a;try{content();show();Log.i("H5Apk","huawei native shown scene="+scene);}catch(Throwable t){Log.e("H5Apk","huawei native render failed",t);hide();}}))
        .setAdListener(new AdListener(){@Override public void onAdFailed(int code){Log.w("H5Apk","huawei native load failed code="+code);}})
        .build().loadAd(new AdParam.Builder().build());}
    /**
     * Needs ad to be set. Every child view is registered with the NativeView before setNativeAd()
     * binds the ad. The source label takes the row's remaining width through weight 1, leaving
     * 28dp for the choices view. A null call-to-action falls back to a fixed label.
     */
    private View content(){view=new NativeView(activity);LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(12),dp(8),dp(12),dp(12));root.setBackgroundColor(Color.WHITE);LinearLayout top=new LinearLayout(activity);TextView source=new TextView(activity);source.setText("广告 · "+(ad.getAdSource()==null?"":ad.getAdSource()));source.setTextColor(Color.DKGRAY);top.addView(source,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));ChoicesView choices=new ChoicesView(activity);top.addView(choices,new LinearLayout.LayoutParams(dp(28),dp(28)));view.setChoicesView(choices);root.addView(top);view.setAdSourceView(source);MediaView media=new MediaView(activity);root.addView(media,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(180)));view.setMediaView(media);TextView title=new TextView(activity);title.setText(ad.getTitle());title.setTextColor(0xff222222);title.setTextSize(17);root.addView(title);view.setTitleView(title);TextView desc=new TextView(activity);desc.setText(ad.getDescription());desc.setTextColor(0xff555555);desc.setMaxLines(2);root.addView(desc);view.setDescriptionView(desc);Button cta=new Button(activity);cta.setText(ad.getCallToAction()==null?"查看详情":ad.getCallToAction());root.addView(cta);view.setCallToActionView(cta);view.addView(root);view.setNativeAd(ad);return view;}
    /**
     * Cancelling the dialog and pressing close both go through hide(). The window is resized after
     * dialog.show(), and its width is min(440dp, 85% of the screen): on a 1080px screen at density
     * 3 that is min(1320, 918) = 918px.
     */
    private void show(){LinearLayout column=new LinearLayout(activity);column.setOrientation(LinearLayout.VERTICAL);Button close=new Button(activity);close.setText("关闭广告 ×");column.addView(close,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));column.addView(view);dialog=new Dialog(activity);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);dialog.setContentView(column);dialog.setOnCancelListener(d->hide());close.setOnClickListener(v->hide());dialog.show();dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);dialog.getWindow().setLayout(Math.min(dp(440),(int)(activity.getResources().getDisplayMetrics().widthPixels*.85)),ViewGroup.LayoutParams.WRAP_CONTENT);}
}
