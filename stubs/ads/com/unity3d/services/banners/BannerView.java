/*
 * Stand-in for the Unity Ads SDK's banner view. It draws nothing of its own; load() answers
 * "no fill" on the main looper unless test code has set UnityAds.fill.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.ads.UnityAds;

public class BannerView extends View {
    public interface IListener {
        void onBannerLoaded(BannerView view);
        void onBannerFailedToLoad(BannerView view, BannerErrorInfo info);
        void onBannerClick(BannerView view);
        void onBannerShown(BannerView view);
        void onBannerLeftApplication(BannerView view);
    }

    private IListener listener;

    public BannerView(Activity a, String placementId, UnityBannerSize size) { super(a); }

    public void setListener(IListener l) { listener = l; }

    public void load() {
        UnityAds.MAIN.post(() -> {
            if (listener == null) return;
            if (UnityAds.fill) listener.onBannerLoaded(this);
            else listener.onBannerFailedToLoad(this, new BannerErrorInfo("NO_FILL", "No fill"));
        });
    }

    public void destroy() {
        listener = null;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }
}
