/*
 * Stand-in for the Unity Ads SDK (no registry here serves it). Written from HouseAds' calls alone:
 * initialization succeeds and every ad request answers "no fill" through its listener, posted on
 * the main looper. Only test code sets fill (and skip) to make loads and shows succeed.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    private UnityAds() {}

    public enum UnityAdsInitializationError { INTERNAL_ERROR }
    public enum UnityAdsLoadError { NO_FILL }
    public enum UnityAdsShowError { NOT_READY }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    /** Test switches: every request fills; a filled show is skipped instead of watched to the end. */
    public static boolean fill = false, skip = false;

    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void initialize(Context c, String gameId, boolean testMode, IUnityAdsInitializationListener l) {
        MAIN.post(l::onInitializationComplete);
    }

    public static void load(String placement, IUnityAdsLoadListener l) {
        MAIN.post(() -> {
            if (fill) l.onUnityAdsAdLoaded(placement);
            else l.onUnityAdsFailedToLoad(placement, UnityAdsLoadError.NO_FILL, "No fill");
        });
    }

    public static void show(Activity a, String placement, IUnityAdsShowListener l) {
        MAIN.post(() -> {
            if (!fill) { l.onUnityAdsShowFailure(placement, UnityAdsShowError.NOT_READY, "No ad loaded"); return; }
            l.onUnityAdsShowStart(placement);
            l.onUnityAdsShowComplete(placement, skip ? UnityAdsShowCompletionState.SKIPPED : UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
