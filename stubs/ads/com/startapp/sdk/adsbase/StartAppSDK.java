/*
 * Stand-in for the Start.io SDK (no registry here serves it). Written from HouseAds' calls alone:
 * init succeeds and every ad request answers "no fill" through its listener, posted on the main
 * looper. Only test code sets fill (and skip) to make loads and shows succeed.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class StartAppSDK {
    private StartAppSDK() {}

    /** Test switches: every request fills; a filled video is skipped instead of watched to the end. */
    public static boolean fill = false, skip = false;

    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void init(Context c, String appId, boolean returnAds) {}
}
