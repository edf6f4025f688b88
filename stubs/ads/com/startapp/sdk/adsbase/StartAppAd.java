/*
 * Stand-in for the Start.io SDK's full-screen ad. loadAd answers "no fill" on the main looper
 * unless test code has set StartAppSDK.fill; a filled show is displayed, its video completes
 * (unless StartAppSDK.skip), and it is hidden.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {
    public enum AdMode { REWARDED_VIDEO }

    public interface VideoListener { void onVideoCompleted(); }

    private VideoListener videoListener;
    private boolean loaded = false;

    public StartAppAd(Context c) {}

    public void setVideoListener(VideoListener l) { videoListener = l; }

    public void loadAd(AdEventListener l) { loadAd(null, l); }

    public void loadAd(AdMode mode, AdEventListener l) {
        StartAppSDK.MAIN.post(() -> {
            loaded = StartAppSDK.fill;
            if (loaded) l.onReceiveAd(this); else l.onFailedToReceiveAd(this);
        });
    }

    public boolean showAd() { return showAd(null); }

    public boolean showAd(AdDisplayListener l) {
        if (!loaded) { if (l != null) l.adNotDisplayed(this); return false; }
        loaded = false;
        if (l != null) l.adDisplayed(this);
        if (videoListener != null && !StartAppSDK.skip) videoListener.onVideoCompleted();
        if (l != null) l.adHidden(this);
        return true;
    }
}
