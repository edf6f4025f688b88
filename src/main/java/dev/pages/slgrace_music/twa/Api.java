/*
 * Talks to the music server over HTTP and keeps small pieces of local state: a generated visitor
 * ID, the session cookie, JSON caches, downloaded songs and imported practice tracks. Requests and
 * file work run on a four-thread pool and image fetches on a separate three-thread pool. Each
 * callback is posted to the main looper, so callers can touch views directly. The cookie loaded by
 * initCookie and updated by cookie-aware posts goes on every request that open builds. Cover art
 * passes through an in-memory LRU cache keyed by full URL.
 */
package dev.pages.slgrace_music.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * API client. All network calls run on background threads and deliver results on the UI thread.
 * A small disk cache backs offline behavior.
 */
public final class Api {
    private Api() {}

    public static final String BASE = "https://music.example";

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final ExecutorService IMG_POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Session cookie in name=value form, where empty means signed out; it stays empty until
     * initCookie loads it from preferences.
     */
    private static String cookie = "";

    /** In-memory image cache for cover art, sized in kilobytes. */
    private static final LruCache<String, Bitmap> ART_CACHE = new LruCache<String, Bitmap>(24 * 1024) {
        // Counting in kilobytes makes the 24 * 1024 capacity roughly 24 MB of decoded pixels; a
        // 512x512 bitmap at 4 bytes per pixel costs 1024 units.
        @Override protected int sizeOf(String key, Bitmap bmp) { return bmp.getByteCount() / 1024; }
    };

    public static String mediaUrl(String key) {
        if (key == null || key.length() == 0) return "";
        // Full URLs pass through unchanged and a leading slash marks a server path, so
        // "/img/a.jpg" becomes BASE + "/img/a.jpg". A bare key such as "a.jpg" becomes BASE +
        // "/api/media/a.jpg".
        if (key.startsWith("http")) return key;
        if (key.startsWith("/")) return BASE + key;
        return BASE + "/api/media/" + key;
    }

    public static String visitor(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("sgm", Context.MODE_PRIVATE);
        String v = sp.getString("visitor", "");
        // Any stored value that is not exactly 24 characters long, including the empty default, is
        // replaced by a fresh ID.
        if (v == null || v.length() != 24) {
            byte[] b = new byte[12];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff maps signed bytes to 0..255, so each byte gives two hex digits (-1
            // becomes "ff") and 12 bytes give the 24 characters checked above.
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", b[i] & 0xff));
            v = sb.toString();
            sp.edit().putString("visitor", v).apply();
        }
        return v;
    }

    public static void initCookie(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("sgm", Context.MODE_PRIVATE);
        cookie = sp.getString("cookie", "");
    }

    public static boolean signedIn() { return cookie != null && cookie.length() > 0; }

    private static void saveCookie(Context ctx, String c) {
        // Null is stored as empty, so a cleared session and a missing one look the same to
        // signedIn.
        cookie = c == null ? "" : c;
        SharedPreferences sp = ctx.getSharedPreferences("sgm", Context.MODE_PRIVATE);
        sp.edit().putString("cookie", cookie).apply();
    }

    public static void signOut(Context ctx) { saveCookie(ctx, ""); }

    /**
     * Only configures the request here; the connection is made when the caller writes a body or
     * asks for the response code.
     */
    private static HttpURLConnection open(String path, String method) throws Exception {
        URL u = new URL(BASE + path);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Accept", "application/json");
        if (cookie != null && cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
        return c;
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
        return sb.toString();
    }

    public interface Done { void run(JSONObject result, String err); }

    public static void get(String path, Done done) {
        POOL.execute(() -> {
            try {
                HttpURLConnection c = open(path, "GET");
                int code = c.getResponseCode();
                // Error responses are read from the error stream, and their "message" field, or a
                // fallback such as "HTTP 404", becomes err. Exactly one of result and err reaches
                // done as non-null.
                String text = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                JSONObject j = new JSONObject(text);
                MAIN.post(() -> done.run(code >= 400 ? null : j, code >= 400 ? j.optString("message", "HTTP " + code) : null));
            } catch (Exception e) {
                // Any failure, including a body that is not valid JSON, reaches the caller as one
                // generic message on the main thread.
                MAIN.post(() -> done.run(null, "Network problem. Check your data and try again."));
            }
        });
    }

    public static void post(String path, JSONObject body, Done done) {
        // With no context, Set-Cookie headers are ignored and the stored session is left as it is.
        post(path, body, null, done);
    }

    /** POST that, given a context, reads the session cookie from the response and persists it. */
    public static void post(String path, JSONObject body, Context ctx, Done done) {
        POOL.execute(() -> {
            try {
                HttpURLConnection c = open(path, "POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream os = c.getOutputStream();
                os.write(b); os.close();
                // Headers are available once the response code is read, so the cookie is saved
                // before the body is parsed.
                int code = c.getResponseCode();
                if (ctx != null) {
                    Map<String, List<String>> hdrs = c.getHeaderFields();
                    for (Map.Entry<String, List<String>> e : hdrs.entrySet()) {
                        // HttpURLConnection can report the status line under a null key, hence the
                        // null check; the header name is matched case-insensitively.
                        if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie")) {
                            for (String line : e.getValue()) {
                                if (line.startsWith("sg_session=")) {
                                    // Keeps only the name=value part, so "sg_session=abc; Path=/"
                                    // becomes "sg_session=abc".
                                    String val = line.split(";", 2)[0];
                                    // A cookie with an empty value, such as "sg_session=;", clears
                                    // the stored session instead.
                                    if (val.length() > "sg_session=".length()) saveCookie(ctx, val);
                                    else saveCookie(ctx, "");
                                }
                            }
                        }
                    }
                }
                String text = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                // An empty body counts as an empty object, so a successful response with no body
                // still yields a non-null result.
                JSONObject j = new JSONObject(text == null || text.length() == 0 ? "{}" : text);
                MAIN.post(() -> done.run(code >= 400 ? null : j, code >= 400 ? j.optString("message", "HTTP " + code) : null));
            } catch (Exception e) {
                MAIN.post(() -> done.run(null, "Network problem. Check your data and try again."));
            }
        });
    }
    // ---- disk cache (offline) ----

    public static void cachePut(Context ctx, String key, String json) {
        POOL.execute(() -> {
            try {
                // The key goes straight into the file name, so cacheGet must use the same key, and
                // a later put overwrites the earlier file.
                File f = new File(ctx.getFilesDir(), "cache_" + key + ".json");
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(json.getBytes(StandardCharsets.UTF_8));
                fos.close();
            } catch (Exception ignore) {}
        });
    }

    public interface DoneText { void run(String text, String err); }

    public static void cacheGet(Context ctx, String key, DoneText done) {
        POOL.execute(() -> {
            String text = null;
            try {
                File f = new File(ctx.getFilesDir(), "cache_" + key + ".json");
                if (f.exists()) try (FileInputStream in = new FileInputStream(f)) { text = readAll(in); }
            } catch (Exception ignore) {}
            final String t = text;
            // A missing or unreadable file gives null text with err set to "empty".
            MAIN.post(() -> done.run(t, t == null ? "empty" : null));
        });
    }

    /** Load album art into an ImageView with an in-memory cache; safe to call while recycling rows. */
    public static void loadArt(ImageView view, String key) {
        String url = mediaUrl(key);
        // The tag is set before any early return, so a recycled view stops accepting the result of
        // its previous URL.
        view.setTag(url);
        if (url.length() == 0) { view.setImageBitmap(null); return; }
        Bitmap hit = ART_CACHE.get(url);
        if (hit != null) { view.setImageBitmap(hit); return; }
        IMG_POOL.execute(() -> {
            try {
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                // There is no status check; an error status makes getInputStream throw, and the
                // catch then leaves the view untouched.
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                in.close(); c.disconnect();
                byte[] all = bos.toByteArray();
                if (all.length == 0) return;
                // Decode downsampled to save memory; album art never needs more than ~512px here.
                BitmapFactory.Options probe = new BitmapFactory.Options();
                probe.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(all, 0, all.length, probe);
                int largest = Math.max(probe.outWidth, probe.outHeight);
                int sample = 1;
                while (largest / sample > 512) sample *= 2;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
                Bitmap bmp = BitmapFactory.decodeByteArray(all, 0, all.length, opts);
                // Bytes that cannot be decoded give null, so nothing is cached or shown.
                if (bmp == null) return;
                ART_CACHE.put(url, bmp);
                // The image is set only if the view still wants this URL; the bitmap stays cached
                // either way.
                MAIN.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bmp); });
            } catch (Exception ignore) {}
        });
    }

    // ---- offline song downloads ----

    /** Download a full track to app-private storage; tells DataMeter so it counts against the meter. */
    public static void downloadSong(Context ctx, Song s, DoneText done) {
        POOL.execute(() -> {
            try {
                File dir = new File(ctx.getFilesDir(), "songs");
                if (!dir.exists()) dir.mkdirs();
                // The extension comes from the last dot in audioKey, so "x/track.m4a" gives
                // ".m4a"; a key without a dot falls back to ".mp3".
                String ext = s.audioKey.contains(".") ? s.audioKey.substring(s.audioKey.lastIndexOf('.')) : ".mp3";
                // localFile finds the download through this id-plus-extension naming.
                File out = new File(dir, s.id + ext);
                HttpURLConnection c = (HttpURLConnection) new URL(mediaUrl(s.audioKey)).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(120000);
                InputStream in = c.getInputStream();
                byte[] buf = new byte[65536];
                long total = 0;
                int n;
                // The try-with-resources closes the already-open input stream together with the
                // file output.
                try (in; FileOutputStream fos = new FileOutputStream(out)) {
                    while ((n = in.read(buf)) > 0) { fos.write(buf, 0, n); total += n; }
                } catch (Exception e) { out.delete(); throw e; }
                // Bytes are reported only after the whole file is written. A failed download adds
                // nothing to the meter, and leaves no partial file behind.
                DataMeter.addDownloaded(ctx, total);
                MAIN.post(() -> done.run(out.getAbsolutePath(), null));
            } catch (Exception e) {
                MAIN.post(() -> done.run(null, "Download failed. Check your data and try again."));
            }
        });
    }

    /**
     * <p>Copy a chosen audio file into app-private storage so the choir can practice with it.
     * {@link DataMeter} is not touched, since the file is already on the phone. Runs on a background
     * thread and delivers the absolute path and display name, joined by '|', on the UI thread.</p>
     */
    public static void importPracticeTrack(Context ctx, Uri uri, DoneText done) {
        POOL.execute(() -> {
            try {
                // Recover the picked file's display name from the content resolver.
                String name = "Practice track";
                try {
                    Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
                    if (c != null) {
                        int col = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (col >= 0 && c.moveToFirst()) {
                            String n = c.getString(col);
                            if (n != null && n.length() > 0) name = n;
                        }
                        c.close();
                    }
                } catch (Exception ignore) {
                }
                File dir = new File(ctx.getFilesDir(), "choir");
                if (!dir.exists()) dir.mkdirs();
                // Sanitize so a name with slashes or colons cannot escape the folder.
                String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
                // The timestamp prefix stops two imports with the same name from overwriting each
                // other.
                File out = new File(dir, System.currentTimeMillis() + "_" + safe);
                InputStream in = ctx.getContentResolver().openInputStream(uri);
                if (in == null) throw new Exception("unreadable");
                FileOutputStream fos = new FileOutputStream(out);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                fos.close(); in.close();
                // The path uses the sanitized name, while the text after '|' keeps the original
                // display name.
                final String result = out.getAbsolutePath() + "|" + name;
                MAIN.post(() -> done.run(result, null));
            } catch (Exception e) {
                MAIN.post(() -> done.run(null, "That file could not be brought in."));
            }
        });
    }

    /** Offline file for this song, if downloaded. */
    public static File localFile(Context ctx, Song s) {
        File dir = new File(ctx.getFilesDir(), "songs");
        if (!dir.exists()) return null;
        // Matches the "id." prefix so that whatever extension downloadSong chose is found; if
        // several files match, the first one listed is returned.
        File[] hit = dir.listFiles((d, n) -> n.startsWith(s.id + "."));
        return hit != null && hit.length > 0 ? hit[0] : null;
    }
}
