package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendStandIn;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsSwitchesTest {
    private final Context app = Host.app();

    /** A new process: nothing started, every switch at the given value in memory. */
    private static void freshStart(boolean value) throws Exception {
        Host.set(AdsSwitches.class, "started", false);
        for (String n : new String[]{"admob", "unity", "startio"}) Host.set(AdsSwitches.class, n, value);
    }

    private void initAndFetch() throws Exception {
        AdsSwitches.init(app);
        Host.threadEnds("house-ads-switches");
    }

    @Test public void fetchedSwitchTurnsANetworkOffAndIsKeptForTheNextStart() throws Exception {
        Host.serve("ads.json", "{\"admob\": false}");
        freshStart(true);
        initAndFetch();
        assertFalse(AdsSwitches.admobOn());
        assertFalse(AdsConfig.admobLive());
        // A key the answer leaves out keeps its value.
        assertTrue(AdsSwitches.unityOn() && AdsSwitches.startioOn());

        Host.set(AdsSwitches.class, "admob", true);
        AdsSwitches.init(app);
        assertFalse(AdsSwitches.admobOn());
    }

    @Test public void allOnWithNothingStored() throws Exception {
        freshStart(false);
        Host.set(AdsSwitches.class, "started", true);
        AdsSwitches.init(app);
        assertTrue(AdsSwitches.admobOn() && AdsSwitches.unityOn() && AdsSwitches.startioOn());
        assertTrue(AdsConfig.admobLive());
    }

    @Test public void aFailedAnswerOrOneWithoutNetworksChangesNothing() throws Exception {
        app.getSharedPreferences("house_ads_switches", Context.MODE_PRIVATE).edit().putBoolean("unity", false).commit();
        answer(503, "{\"networks\": {\"unity\": true}}");
        freshStart(true);
        initAndFetch();
        assertFalse(AdsSwitches.unityOn());

        answer(200, "{\"unity\": true}");
        freshStart(true);
        initAndFetch();
        assertFalse(AdsSwitches.unityOn());
    }

    private static void answer(int code, String body) throws Exception {
        BackendStandIn b = Host.serve();
        b.server.createContext("/api/ads/config", ex -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
    }
}
