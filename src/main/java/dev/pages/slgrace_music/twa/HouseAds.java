package dev.pages.slgrace_music.twa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

/**
 * The ad layer. Pages talk to this class only, and every public method
 * swallows its own failures so an ad that will not load cannot crash
 * the app.
 *
 * The waterfall is Unity Ads first, falling back to Start.io if Unity is
 * switched off, did not start, or had nothing to show. The banner follows
 * the same order: Unity's banner first, Start.io's banner if Unity's never
 * arrived.
 *
 * A network that is switched off answers like a network with nothing to
 * show, because callers branch on the return value.
 */
public final class HouseAds {

    /**
     * Each show that returns true reaches at most one of these two methods, because every listener
     * checks a shared done flag before calling back.
     */
    public interface RewardCallback {
        void onReward();   // the user watched a complete video
        void onClosed();   // any other outcome: nothing earned
    }

    /**
     * Banner retries, the banner timeout and the waterfall rounds are all posted here, so they run
     * on the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    // Network state. A failed Unity init is retried at most five times,
    // at least twenty seconds apart.
    private static volatile boolean unityReady = false;
    /**
     * Set before UnityAds.initialize is called and cleared in every outcome, so overlapping
     * lazyInit calls cannot start a second init.
     */
    private static volatile boolean unityInitInFlight = false;
    private static volatile int unityInitAttempts = 0;
    private static volatile long lastUnityInitTry = 0;
    private static volatile boolean unityInterLoaded = false;
    private static volatile boolean unityRewardLoaded = false;
    /**
     * Reset to 0 when a Unity banner loads, so the three-retry cap counts consecutive failures
     * only.
     */
    private static volatile int unityBannerRetries = 0;
    private static volatile boolean unityBannerLoaded = false;
    /**
     * Nothing here resets this, so there are at most three Start.io no-fill rounds per process.
     */
    private static volatile int waterfallRounds = 0; // start.io fallback retries, capped
    private static volatile boolean startioStarted = false;
    private static volatile boolean startioBannerUp = false;
    /**
     * Holds the application context rather than an Activity, so this static field does not keep a
     * page alive.
     */
    private static Context appCtx;

    // Plain-language record of what each network answered.
    private static volatile String unityState = "not started";
    private static volatile String unityBannerState = "not asked";
    private static volatile String startioState = "not started";
    private static volatile String startioBannerState = "not asked";

    /**
     * Writes to preferences so statusDetail can show what happened in an earlier session. Before
     * init or lazyInit has stored a context, only the in-memory field changes.
     */
    private static void note(String network, String what) {
        try { if (appCtx != null)
            appCtx.getSharedPreferences("house_ads_status", Context.MODE_PRIVATE)
                  .edit().putString(network, what).apply(); } catch (Throwable ignored) {}
    }
    private static void setUnity(String s) { unityState = s; note("unity", s); }
    private static void setUnityBanner(String s) { unityBannerState = s; note("unity_banner", s); }
    private static void setStartio(String s) { startioState = s; note("startio", s); }
    private static void setStartioBanner(String s) { startioBannerState = s; note("startio_banner", s); }

    /**
     * One short line saying which network, if any, holds the banner slot
     * right now, or else how Unity is doing.
     */
    public static String statusSummary() {
        // Checked in this order because a live banner says more than the network state. Unity's
        // banner wins when both flags are set.
        if (bannerView != null && unityBannerLoaded) return "Unity banner is showing";
        if (startioBannerUp) return "Start.io banner is showing";
        if (unityReady) return "Unity ready - banner: " + unityBannerState;
        return "Unity: " + unityState;
    }

    private static Banner startioBanner;

    /**
     * The full report: what each network said in this session, plus the
     * lines kept on this phone from earlier, and a note on how fill works.
     */
    public static String statusDetail(Context ctx) {
        StringBuilder b = new StringBuilder();
        b.append("Unity Ads (Game ").append(AdsConfig.UNITY_GAME_ID).append(")\n")
         .append("  Network: ").append(unityState).append('\n')
         .append("  Banner: ").append(unityBannerState).append('\n')
         .append("Start.io (App ").append(AdsConfig.STARTIO_APP_ID).append(")\n")
         .append("  Network: ").append(startioState).append('\n')
         .append("  Banner: ").append(startioBannerState).append('\n');
        // The last lines kept in preferences, which may come from an earlier session.
        try {
            SharedPreferences sp = ctx.getSharedPreferences("house_ads_status", Context.MODE_PRIVATE);
            String lu = sp.getString("unity", "");
            String lub = sp.getString("unity_banner", "");
            String ls = sp.getString("startio", "");
            String lsb = sp.getString("startio_banner", "");
            // The header is written only when at least one kept line is non-empty.
            if ((lu.length() + lub.length() + ls.length() + lsb.length()) > 0) {
                b.append("\nLast kept record on this phone:\n");
                if (lu.length() > 0) b.append("  Unity: ").append(lu).append('\n');
                if (lub.length() > 0) b.append("  Unity banner: ").append(lub).append('\n');
                if (ls.length() > 0) b.append("  Start.io: ").append(ls).append('\n');
                if (lsb.length() > 0) b.append("  Start.io banner: ").append(lsb).append('\n');
            }
        } catch (Throwable ignored) {}
        b.append("\nAdverts appear only when a network has an advert ready for this app. ")
         .append("A brand-new app can wait a while for its first fill even with perfect wiring; ")
         .append("the lines above always say exactly what each network answered.");
        return b.toString();
    }

    // Whether each network can be used at all at this moment.
    public static boolean unityOn()   { return AdsSwitches.unityOn()   && !AdsConfig.UNITY_GAME_ID.isEmpty(); }
    public static boolean startioOn() { return AdsSwitches.startioOn() && !AdsConfig.STARTIO_APP_ID.isEmpty(); }
    public static boolean anyOn()     { return unityOn() || startioOn(); }

    /** Store the application context and set up the switches. */
    public static void init(Activity a) {
        try { appCtx = a.getApplicationContext(); } catch (Throwable ignored) {}
        try { AdsSwitches.init(a); } catch (Throwable ignored) {}
    }

    /**
     * Start the networks. Safe to call repeatedly: once Unity is ready it
     * only attaches the banner and preloads; init attempts are limited
     * and spaced out.
     */
    public static void lazyInit(final Activity a) {
        // Refreshed on every call, so the context stays set even if init was never called.
        try { appCtx = a.getApplicationContext(); } catch (Throwable ignored) {}
        // Start.io is started first and on its own, so it is ready to serve fallbacks whatever
        // happens to Unity.
        startioLazyInit();
        if (!unityOn()) { setUnity("off (house switch or no Game ID)"); attachStartioBanner(); return; }
        if (unityReady) { attachBanner(); preloadInterstitial(); preloadRewarded(); return; }
        // An init is already pending. Its callback will attach the banner and preload.
        if (unityInitInFlight) return;
        final long now = System.currentTimeMillis();
        // After five failed starts Unity is given up for this process, and Start.io holds the
        // banner.
        if (unityInitAttempts >= 5) { attachStartioBanner(); return; }
        // After a failed attempt, wait at least 20s before trying again.
        if (unityInitAttempts > 0 && (now - lastUnityInitTry) < 20000) return;
        // The flag, counter and timestamp are set before initialize. If it throws, the attempt
        // still counts toward the limit of five and the 20s spacing. For example, a try at t=0
        // that fails is followed by calls at 15s that return and a retry at 20s or later.
        unityInitInFlight = true;
        unityInitAttempts++;
        lastUnityInitTry = now;
        setUnity("starting (try " + unityInitAttempts + ")");
        try {
            UnityAds.initialize(a.getApplicationContext(), AdsConfig.UNITY_GAME_ID, AdsConfig.UNITY_TEST_MODE, new IUnityAdsInitializationListener() {
                @Override public void onInitializationComplete() {
                    // The banner and full-screen ads can only be requested once init is complete.
                    unityInitInFlight = false; unityReady = true; setUnity("ready");
                    attachBanner(); preloadInterstitial(); preloadRewarded();
                }
                @Override public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    unityInitInFlight = false; unityReady = false;
                    setUnity("failed: " + error + (message != null ? " - " + message : ""));
                    attachStartioBanner(); // the banner falls to start.io now, not after a retry
                }
            });
        } catch (Throwable t) { unityInitInFlight = false; setUnity("failed: " + t); attachStartioBanner(); }
    }

    /**
     * Starts once. If appCtx is still null, the flag stays false so a later call can try again.
     */
    private static void startioLazyInit() {
        if (startioStarted) return;
        if (!startioOn()) { setStartio("off (house switch or no App ID)"); return; }
        if (appCtx == null) return;
        // Set before init so a second call made while init runs returns early. It is reset if init
        // throws.
        startioStarted = true;
        try {
            StartAppSDK.init(appCtx, AdsConfig.STARTIO_APP_ID, false);
            setStartio("started");
        } catch (Throwable t) { startioStarted = false; setStartio("failed: " + t); }
    }

    // The current banner placeholder and the Unity banner inside it.
    private static FrameLayout bannerSlot;
    private static BannerView bannerView;

    /**
     * Every call builds a fresh slot and tears down the previous banners, so only the newest slot
     * is ever filled. The brand sign stays underneath either banner. Any failure returns a bare
     * empty View rather than throwing.
     */
    public static View banner(Activity a) {
        try {
            // The brand sign always sits in the slot, so an unfilled
            // placement still shows something.
            FrameLayout slot = new FrameLayout(a);
            TextView sign = new TextView(a);
            sign.setText("S L G R A C E");
            sign.setTextColor(Color.rgb(0xd4, 0xaf, 0x37));
            sign.setTextSize(13); sign.setTypeface(Typeface.create("serif", Typeface.BOLD));
            sign.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            sp.gravity = Gravity.CENTER;
            slot.addView(sign, sp);

            // The old banners are removed before bannerSlot is replaced. Otherwise the "already
            // showing" checks would block filling the new slot.
            if (bannerView != null) { try { bannerView.destroy(); } catch (Throwable ignored) {} bannerView = null; }
            if (startioBanner != null) { try { startioBanner.hideBanner(); } catch (Throwable ignored) {} startioBanner = null; startioBannerUp = false; }
            bannerSlot = slot;
            // Fill the new slot from whichever network is already up.
            if (unityReady) attachBanner(); else if (startioStarted) attachStartioBanner();
            return slot;
        } catch (Throwable t) { return new View(a); }
    }

    private static void attachBanner() {
        // The slot is captured now, so a later banner() call does not redirect this request.
        final FrameLayout slot = bannerSlot;
        if (slot == null) return;
        slot.post(() -> {
            try {
                // Checked again inside the post because state can change between posting and
                // running.
                if (bannerView != null || startioBannerUp || !unityReady || !unityOn()) return;
                // BannerView needs an Activity.
                if (!(slot.getContext() instanceof Activity)) return;
                setUnityBanner("loading");
                BannerView v = new BannerView((Activity) slot.getContext(), AdsConfig.UNITY_BANNER_PLACEMENT, new UnityBannerSize(320, 50));
                // Cleared before loading, so the 30s timeout judges this banner only.
                unityBannerLoaded = false;
                v.setListener(new BannerView.IListener() {
                    @Override public void onBannerLoaded(BannerView view) { unityBannerLoaded = true; setUnityBanner("showing"); unityBannerRetries = 0; }
                    @Override public void onBannerFailedToLoad(BannerView view, BannerErrorInfo e) {
                        String why = "failed to load";
                        if (e != null) {
                            try { why = e.errorCode + (e.errorMessage != null ? " - " + e.errorMessage : ""); } catch (Throwable ignored) {}
                        }
                        setUnityBanner("failed: " + why); try { view.destroy(); } catch (Throwable ignored) {}
                        // Cleared only if this view is still current, so a newer banner is not
                        // dropped.
                        if (bannerView == view) bannerView = null;
                        retryUnityBanner();
                    }
                    @Override public void onBannerClick(BannerView view) {}
                    @Override public void onBannerShown(BannerView view) {}
                    @Override public void onBannerLeftApplication(BannerView view) {}
                });
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                slot.addView(v, lp);
                // Stored before load(), so the callbacks and the timeout can compare by identity.
                bannerView = v;
                v.load();
                // If Unity's banner has not loaded within 30s, remove it
                // and hand the slot to start.io.
                UI.postDelayed(() -> {
                    // The identity check means a banner replaced by a later banner() call is left
                    // alone.
                    if (!unityBannerLoaded && bannerView == v && !startioBannerUp) {
                        try { v.destroy(); } catch (Throwable ignored) {}
                        if (bannerView == v) bannerView = null;
                        setUnityBanner("timed out - Start.io takes the slot");
                        attachStartioBanner();
                    }
                }, 30000);
            } catch (Throwable ignored) {}
        });
    }

    // Unity no-fill is common; retry with growing waits, at most three
    // times, after which start.io takes the placement.
    private static void retryUnityBanner() {
        // Waits 20s, 45s, then 90s. The fourth consecutive failure hands the slot to Start.io.
        if (++unityBannerRetries > 3) { attachStartioBanner(); return; }
        long delay = unityBannerRetries == 1 ? 20000 : unityBannerRetries == 2 ? 45000 : 90000;
        // Skipped if either network filled the slot meanwhile.
        UI.postDelayed(() -> { if (bannerView == null && !startioBannerUp) attachBanner(); }, delay);
    }

    // After a start.io no-fill, try the waterfall again a minute later,
    // at most three rounds.
    private static void retryWaterfall() {
        // Up to three rounds, 60s apart, each preferring Unity when it is ready.
        if (++waterfallRounds > 3) return;
        UI.postDelayed(() -> {
            if (bannerView != null || startioBannerUp) return;
            if (unityReady && unityOn()) attachBanner();
            else attachStartioBanner();
        }, 60000);
    }

    private static void attachStartioBanner() {
        final FrameLayout slot = bannerSlot;
        // Quick exit before starting Start.io, if the slot is missing or already filled.
        if (slot == null || bannerView != null || startioBannerUp) return;
        if (!startioOn()) return;
        startioLazyInit();
        if (!startioStarted) return;
        slot.post(() -> {
            try {
                // Also checks startioBanner, because two queued posts could otherwise both add a
                // banner.
                if (bannerView != null || startioBannerUp || startioBanner != null) return;
                if (!(slot.getContext() instanceof Activity)) return;
                setStartioBanner("loading");
                Banner b = new Banner((Activity) slot.getContext(), new BannerListener() {
                    @Override public void onReceiveAd(View ad) { setStartioBanner("showing"); }
                    @Override public void onFailedToReceiveAd(View ad) {
                        setStartioBanner("failed: no fill"); try { ((Banner) ad).hideBanner(); } catch (Throwable ignored) {}
                        if (startioBanner == ad) { startioBanner = null; startioBannerUp = false; }
                        retryWaterfall();
                    }
                    @Override public void onImpression(View ad) {}
                    @Override public void onClick(View ad) {}
                });
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                slot.addView(b, lp);
                startioBanner = b;
                // Set when the banner is added, not when it fills. This keeps Unity out while
                // Start.io is loading. A no-fill clears it again.
                startioBannerUp = true;
            } catch (Throwable t) { setStartioBanner("failed: " + t); }
        });
    }

    // Tracks whether a Unity full-screen placement has an ad loaded.
    private static IUnityAdsLoadListener loadListener(boolean reward) {
        return new IUnityAdsLoadListener() {
            @Override public void onUnityAdsAdLoaded(String id) { if (reward) unityRewardLoaded = true; else unityInterLoaded = true; }
            @Override public void onUnityAdsFailedToLoad(String id, UnityAds.UnityAdsLoadError e, String msg) { if (reward) unityRewardLoaded = false; else unityInterLoaded = false; }
        };
    }

    public static void preloadInterstitial() {
        // Skipped when an ad is already loaded, so repeated lazyInit calls do not stack loads.
        if (!unityOn() || !unityReady || unityInterLoaded) return;
        try { UnityAds.load(AdsConfig.UNITY_INTERSTITIAL_PLACEMENT, loadListener(false)); } catch (Throwable ignored) {}
    }

    public static void preloadRewarded() {
        if (!unityOn() || !unityReady || unityRewardLoaded) return;
        try { UnityAds.load(AdsConfig.UNITY_REWARDED_PLACEMENT, loadListener(true)); } catch (Throwable ignored) {}
    }

    /** Interstitial: Unity first, a one-off Start.io ad if Unity has nothing loaded. true = an ad was shown or requested. */
    public static boolean showInterstitial(final Activity a) {
        if (unityOn() && unityReady && unityInterLoaded) {
            // Cleared before show, so a second call cannot show the same ad twice. Show failure or
            // completion triggers a reload.
            unityInterLoaded = false;
            try {
                UnityAds.show(a, AdsConfig.UNITY_INTERSTITIAL_PLACEMENT, new IUnityAdsShowListener() {
                    @Override public void onUnityAdsShowFailure(String id, UnityAds.UnityAdsShowError e, String msg) { preloadInterstitial(); }
                    @Override public void onUnityAdsShowStart(String id) {}
                    @Override public void onUnityAdsShowClick(String id) {}
                    @Override public void onUnityAdsShowComplete(String id, UnityAds.UnityAdsShowCompletionState s) { preloadInterstitial(); }
                });
                // True once show is called, even if Unity reports a failure later.
                return true;
            } catch (Throwable ignored) {}
        }
        if (startioOn()) {
            startioLazyInit();
            if (startioStarted) {
                try {
                    // A one-off Start.io ad that shows itself on receipt. True means it was
                    // requested, not that it appeared.
                    final StartAppAd sad = new StartAppAd(a);
                    sad.loadAd(new AdEventListener() {
                        @Override public void onReceiveAd(Ad ad) { try { sad.showAd(); } catch (Throwable ignored) {} }
                        @Override public void onFailedToReceiveAd(Ad ad) {}
                    });
                    return true;
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    /** Rewarded: Unity first, a Start.io rewarded video otherwise. false = nothing shown, cb is not coming. */
    public static boolean showRewarded(final Activity a, final RewardCallback cb) {
        if (unityOn() && unityReady && unityRewardLoaded) {
            unityRewardLoaded = false;
            // An array so the anonymous listener can mutate it. It ensures cb fires once.
            final boolean[] done = { false };
            try {
                UnityAds.show(a, AdsConfig.UNITY_REWARDED_PLACEMENT, new IUnityAdsShowListener() {
                    @Override public void onUnityAdsShowFailure(String id, UnityAds.UnityAdsShowError e, String msg) {
                        if (!done[0]) { done[0] = true; preloadRewarded(); cb.onClosed(); }
                    }
                    @Override public void onUnityAdsShowStart(String id) {}
                    @Override public void onUnityAdsShowClick(String id) {}
                    @Override public void onUnityAdsShowComplete(String id, UnityAds.UnityAdsShowCompletionState s) {
                        if (!done[0]) {
                            done[0] = true; preloadRewarded();
                            // Only a COMPLETED show pays. A skipped video reports onClosed.
                            if (s == UnityAds.UnityAdsShowCompletionState.COMPLETED) cb.onReward(); else cb.onClosed();
                        }
                    }
                });
                return true;
            } catch (Throwable ignored) {}
        }
        // Start.io rewarded video: the reward is paid only if the video listener reported completion.
        if (startioOn()) {
            startioLazyInit();
            if (startioStarted) {
                try {
                    final StartAppAd sad = new StartAppAd(a);
                    final boolean[] done = { false };
                    final boolean[] paidOff = { false };
                    // The video listener fires only on completion. adHidden then reads this flag
                    // to choose reward or close.
                    sad.setVideoListener(() -> paidOff[0] = true);
                    sad.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
                        @Override public void onReceiveAd(Ad ad) {
                            try {
                                sad.showAd(new AdDisplayListener() {
                                    @Override public void adHidden(Ad ad) { if (!done[0]) { done[0] = true; if (paidOff[0]) cb.onReward(); else cb.onClosed(); } }
                                    @Override public void adNotDisplayed(Ad ad) { if (!done[0]) { done[0] = true; cb.onClosed(); } }
                                    @Override public void adDisplayed(Ad ad) {}
                                    @Override public void adClicked(Ad ad) {}
                                });
                            } catch (Throwable t) { if (!done[0]) { done[0] = true; cb.onClosed(); } }
                        }
                        // A no-fill still calls onClosed, so a caller that got true is not left
                        // waiting on this path.
                        @Override public void onFailedToReceiveAd(Ad ad) { if (!done[0]) { done[0] = true; cb.onClosed(); } }
                    });
                    return true;
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    private HouseAds() {}
}
