package dev.pages.slgrace_music.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Live ad-network switches. The player polls a small JSON endpoint every six hours so a network
 * can be shut off remotely.
 *
 * Design:
 *   - Fetch happens on a background thread at init and then every six hours.
 *   - The last-known values persist in SharedPreferences so a cold start before network returns still
 *     follows the most recently seen value.
 *   - If the fetch fails the app keeps using the last-seen values. If there is no last-seen value, all
 *     networks are enabled.
 *
 * Endpoint contract:
 *   GET /api/ads/config -> { "networks": { "admob": true, "unity": true, "startio": true } }
 */
public final class AdsSwitches {
    private AdsSwitches() {}

    private static final String PREFS = "house_ads_switches";

    private static Context appCtx;

    /**
     * These default to true, so with nothing stored and nothing fetched every network is on. They
     * are volatile because the fetch thread writes them and other threads read them.
     */
    private static volatile boolean admob = true;
    private static volatile boolean unity = true;
    private static volatile boolean startio = true;
    private static volatile boolean started = false;

    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Stored values are reloaded on every call, but the first fetch and the refresh loop start
     * only once. Synchronizing keeps two callers from both starting the loop. A null context is
     * ignored.
     */
    public static synchronized void init(Context ctx) {
        if (ctx == null) return;
        // If the application context cannot be obtained, the given context is kept instead.
        try { appCtx = ctx.getApplicationContext(); } catch (Exception e) { appCtx = ctx; }
        loadPrefs();
        if (started) return;
        started = true;
        fetch();
        UI.postDelayed(REFRESH_LOOP, AdsConfig.ADS_REFRESH_MS);
    }

    public static boolean admobOn() { return admob; }
    public static boolean unityOn() { return unity; }
    public static boolean startioOn() { return startio; }

    /**
     * This reschedules itself on the main looper every ADS_REFRESH_MS. The main thread is never
     * blocked because fetch() does its work on a new thread.
     */
    private static final Runnable REFRESH_LOOP = new Runnable() {
        @Override public void run() {
            fetch();
            UI.postDelayed(this, AdsConfig.ADS_REFRESH_MS);
        }
    };

    /**
     * Any failure here leaves the current in-memory values as they are.
     */
    private static void loadPrefs() {
        try {
            SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            admob   = sp.getBoolean("admob", true);
            unity   = sp.getBoolean("unity", true);
            startio = sp.getBoolean("startio", true);
        } catch (Exception ignore) { }
    }

    private static void savePrefs() {
        try {
            appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("admob", admob)
                    .putBoolean("unity", unity)
                    .putBoolean("startio", startio)
                    .apply();
        } catch (Exception ignore) { }
    }

    private static void fetch() {
        try {
            new Thread(() -> {
                HttpURLConnection c = null;
                try {
                    URL u = new URL(AdsConfig.ADS_CONFIG_URL);
                    c = (HttpURLConnection) u.openConnection();
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(6000);
                    c.setRequestProperty("Accept", "application/json");
                    int code = c.getResponseCode();
                    // Any status other than 200 keeps the current values and leaves prefs
                    // untouched.
                    if (code != 200) return;
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                        String ln; while ((ln = br.readLine()) != null) sb.append(ln);
                    }
                    JSONObject j = new JSONObject(sb.toString());
                    JSONObject n = j.optJSONObject("networks");
                    // A body without a "networks" object changes nothing.
                    if (n == null) return;
                    // A key missing from "networks" keeps that network's current value.
                    boolean a = n.optBoolean("admob", admob);
                    boolean u2 = n.optBoolean("unity", unity);
                    boolean s = n.optBoolean("startio", startio);
                    // All three values are assigned only after the whole body has parsed, so a
                    // malformed response changes none of them.
                    admob = a; unity = u2; startio = s;
                    savePrefs();
                } catch (Exception e) {
                    // Keep last-known values on any failure.
                } finally {
                    if (c != null) c.disconnect();
                }
            }, "house-ads-switches").start();
        } catch (Exception ignore) { }
    }
}
