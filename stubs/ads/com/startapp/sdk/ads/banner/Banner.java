/*
 * Stand-in for the Start.io SDK's banner view. It draws nothing of its own and asks for an ad as
 * it is made: the answer, "no fill" unless test code has set StartAppSDK.fill, is posted on the
 * main looper.
 */
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.view.View;

import com.startapp.sdk.adsbase.StartAppSDK;

public class Banner extends View {
    public Banner(Activity a, BannerListener l) {
        super(a);
        StartAppSDK.MAIN.post(() -> {
            if (StartAppSDK.fill) l.onReceiveAd(this); else l.onFailedToReceiveAd(this);
        });
    }

    public void hideBanner() { setVisibility(GONE); }
}
