/* Stand-in for the Start.io SDK: the banner listener HouseAds implements. */
package com.startapp.sdk.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View ad);
    void onFailedToReceiveAd(View ad);
    void onImpression(View ad);
    void onClick(View ad);
}
