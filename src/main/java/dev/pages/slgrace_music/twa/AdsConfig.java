/*
 * Holds compile-time ad settings: per-network IDs, test flags, placement names, and the remote
 * switch endpoint with its refresh period. admobLive combines the local ADMOB_ENABLED flag with
 * the value AdsSwitches fetched from the server. The getters hand out the live AdMob unit IDs.
 */
package dev.pages.slgrace_music.twa;

/**
 * Ad account constants for the public player.
 */
public final class AdsConfig {
    private AdsConfig() {}

    public static final boolean USE_TEST_ADS = false;

    /** Native ad-account app ID. */
    public static final String APP_ID = "YOUR_ADMOB_APP_ID";

    /** Start.io native app identifier. */
    public static final String STARTIO_APP_ID = "YOUR_STARTIO_APP_ID";
    public static final boolean STARTIO_TEST_MODE = false;

    /** Unity Ads configuration. */
    public static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    public static final String UNITY_BANNER_PLACEMENT = "BP_Banner_Android";
    public static final String UNITY_INTERSTITIAL_PLACEMENT = "BP_Interstitial_Android";
    public static final String UNITY_REWARDED_PLACEMENT = "BP_Rewarded_Android";
    public static final boolean UNITY_TEST_MODE = false;

    /** House-ads refresh cadence: check every six hours. */
    public static final long ADS_REFRESH_MS = 6L * 60L * 60L * 1000L;

    /** House-ads toggle endpoint. */
    public static final String ADS_CONFIG_URL = "https://music.example/api/ads/config";

    /**
     * Compile-time master switches per network; ADMOB_ENABLED feeds admobLive below.
     */
    public static final boolean ADMOB_ENABLED = true;
    public static final boolean UNITY_ENABLED = true;
    public static final boolean STARTIO_ENABLED = true;

    public static boolean admobLive() {
        // Both must be true, so the compile-time flag can turn AdMob off whatever the server says.
        // The remote switch, which starts as on until a saved or fetched value says otherwise, can
        // turn it off at run time.
        return ADMOB_ENABLED && AdsSwitches.admobOn();
    }

    public static boolean liveReady() {
        // True only when all three unit IDs are non-empty; a single blank ID makes the whole AdMob
        // setup count as not ready.
        return !LIVE_BANNER.isEmpty() && !LIVE_INTERSTITIAL.isEmpty() && !LIVE_REWARDED.isEmpty();
    }

    private static final String LIVE_BANNER = "YOUR_ADMOB_BANNER_UNIT_ID";
    private static final String LIVE_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    private static final String LIVE_REWARDED = "YOUR_ADMOB_REWARDED_UNIT_ID";

    /** Banner unit used by the player. */
    public static String bannerId() {
        return LIVE_BANNER;
    }

    /** Interstitial unit. */
    public static String interstitialId() {
        return LIVE_INTERSTITIAL;
    }

    /** Rewarded unit. */
    public static String rewardedId() {
        return LIVE_REWARDED;
    }
}
