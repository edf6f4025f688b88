/*
 * Tests the ad layer in HouseAds: the banner slot, the status texts, the break-time interstitial
 * and the rewarded video, run against Unity and Start.io library classes whose static fill and
 * skip flags pick what each network answers. Before each test, newProcess clears HouseAds statics,
 * marks the ad switches started and sets every network to no fill and no skip. A test may then
 * change those flags, and the `start` helper runs the page's calls in order. The `paid` and
 * `closed` counters record the reward callbacks.
 */
package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    private Activity a;
    private FrameLayout slot;
    /**
     * One-element arrays so the anonymous callback can bump them; JUnit builds a new test instance
     * per test, so both start at zero each time.
     */
    private final int[] paid = {0}, closed = {0};
    private final HouseAds.RewardCallback cb = new HouseAds.RewardCallback() {
        @Override public void onReward() { paid[0]++; }
        @Override public void onClosed() { closed[0]++; }
    };

    /**
     * HouseAds statics survive from one test to the next, so they are zeroed here (Strings and
     * finals are left alone by Host.reset), and AdsSwitches.started is forced true.
     */
    @Before public void newProcess() throws Exception {
        Host.reset(HouseAds.class);
        Host.set(AdsSwitches.class, "started", true);
        // A chained assignment that sets all four flags false, so every network reports no fill
        // and never skips unless a test says so.
        UnityAds.fill = UnityAds.skip = StartAppSDK.fill = StartAppSDK.skip = false;
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The page's start: switches, the banner slot on screen, then the networks. */
    private void start() {
        // Host.idle(0) at the end runs the work lazyInit already posted to the main looper without
        // moving the clock, so the status and slot are settled before any assertion.
        HouseAds.init(a);
        slot = (FrameLayout) HouseAds.banner(a);
        a.setContentView(slot);
        HouseAds.lazyInit(a);
        Host.idle(0);
    }

    /**
     * Counts only the slot's direct children of that type; a view nested deeper is not seen.
     */
    private int count(Class<? extends View> type) {
        int n = 0;
        for (int i = 0; i < slot.getChildCount(); i++) if (type.isInstance(slot.getChildAt(i))) n++;
        return n;
    }

    /**
     * With nothing filled, the slot's first child is the text sign and the status reports the
     * Unity network as ready but its banner as failed with no fill.
     */
    @Test public void bannerSlotShowsTheSignAndTheStatusTellsWhatEachNetworkSaid() {
        start();
        assertEquals("S L G R A C E", ((TextView) slot.getChildAt(0)).getText().toString());
        assertEquals("Unity ready - banner: failed: NO_FILL - No fill", HouseAds.statusSummary());
        String detail = HouseAds.statusDetail(a);
        assertTrue(detail, detail.contains("  Network: ready\n  Banner: failed: NO_FILL - No fill\nStart.io"));
        assertTrue(detail, detail.contains("Start.io (App YOUR_STARTIO_APP_ID)\n  Network: started\n"));
        assertTrue(detail, detail.contains("Last kept record on this phone:\n  Unity: ready\n"));
        // The break between songs asks Start.io when Unity has nothing loaded.
        assertTrue(HouseAds.showInterstitial(a));
    }

    /**
     * Clock trace: 20 s, then 65 s in total, and still no Start.io banner; by 155 s the Unity
     * BannerView is gone and exactly one Start.io Banner sits in the slot.
     */
    @Test public void noFillUnityBannerIsRetriedThenHandedToStartio() {
        start();
        Host.idle(20000);
        Host.idle(45000);
        assertEquals(0, count(Banner.class));
        Host.idle(90000);
        assertEquals(0, count(BannerView.class));
        assertEquals(1, count(Banner.class));
    }

    @Test public void unitySwitchedOffGivesStartioTheBanner() {
        // commit() writes the switch synchronously, so HouseAds.init reads "unity" as false;
        // Start.io fill is on, so its banner loads at once.
        a.getSharedPreferences("house_ads_switches", Context.MODE_PRIVATE).edit().putBoolean("unity", false).commit();
        StartAppSDK.fill = true;
        start();
        assertEquals(0, count(BannerView.class));
        assertEquals(1, count(Banner.class));
        assertEquals("Start.io banner is showing", HouseAds.statusSummary());
        assertTrue(HouseAds.statusDetail(a).contains("Network: off (house switch or no Game ID)"));
    }

    /**
     * Checks that the show request was accepted, then runs the callbacks it posted.
     */
    private void showRewarded() {
        assertTrue(HouseAds.showRewarded(a, cb));
        Host.idle(0);
    }

    /**
     * No fill anywhere: onClosed fires exactly once and no reward is paid.
     */
    @Test public void rewardedWithNoFillClosesOnce() {
        start();
        showRewarded();
        assertEquals(0, paid[0]);
        assertEquals(1, closed[0]);
    }

    /**
     * Over one watched video and one skipped video the reward and the close are each counted once;
     * the second half repeats this on Start.io, bringing both totals to 2.
     */
    @Test public void filledVideoPaysOnlyWhenCompleted() throws Exception {
        UnityAds.fill = true;
        start();
        showRewarded();
        UnityAds.skip = true;
        showRewarded();
        assertEquals(1, paid[0]);
        assertEquals(1, closed[0]);

        // Start.io's rewarded video, once Unity has nothing loaded.
        UnityAds.fill = false;
        StartAppSDK.fill = true;
        // HouseAds keeps Unity's loaded state in this static; turning the fill flag off does not
        // touch it, so it is cleared directly to make Unity look empty.
        Host.set(HouseAds.class, "unityRewardLoaded", false);
        showRewarded();
        StartAppSDK.skip = true;
        showRewarded();
        assertEquals(2, paid[0]);
        assertEquals(2, closed[0]);
    }
}
