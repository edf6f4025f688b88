package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import backend.BackendStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private final Context app = Host.app();

    /** Runs a call and waits for what it delivers on the main looper: {result, err}. */
    private static Object[] answer(Consumer<Object[]> call) throws InterruptedException {
        Object[] got = new Object[3];
        call.accept(got);
        Host.until(() -> got[2] != null);
        return got;
    }

    private static Api.Done json(Object[] got) { return (j, e) -> { got[0] = j; got[1] = e; got[2] = true; }; }

    private static Api.DoneText text(Object[] got) { return (t, e) -> { got[0] = t; got[1] = e; got[2] = true; }; }

    @Test public void getDeliversTheJsonOrTheErrorMessage() throws Exception {
        BackendStandIn b = Host.backend();
        Object[] ok = answer(g -> Api.get("/api/rates", json(g)));
        assertEquals(1550, ((JSONObject) ok[0]).getJSONObject("rates").getInt("USD"));
        assertNull(ok[1]);
        assertEquals("No post called nope", answer(g -> Api.get("/api/posts/nope", json(g)))[1]);
        assertEquals("HTTP 404", answer(g -> Api.get("/api/media/nope.json", json(g)))[1]);

        Host.serve().stop();
        assertEquals("Network problem. Check your data and try again.", answer(g -> Api.get("/api/rates", json(g)))[1]);
        b.use();
    }

    @Test public void postKeepsTheSessionCookieUntilAnEmptyOneSignsOut() throws Exception {
        // The session route sets the cookie the request asks for, and answers with no body.
        BackendStandIn b = Host.serve();
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        b.server.createContext("/api/session", ex -> {
            sent.add(ex.getRequestHeaders().getFirst("Cookie"));
            try {
                ex.getResponseHeaders().add("Set-Cookie", new JSONObject(new String(ex.getRequestBody().readAllBytes())).getString("set"));
            } catch (Exception e) { throw new IOException(e); }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        Api.signOut(app);
        Object[] in = answer(g -> Api.post("/api/session", session("sg_session=abc; Path=/; HttpOnly"), app, json(g)));
        assertEquals(0, ((JSONObject) in[0]).length());
        Host.set(Api.class, "cookie", "");
        Api.initCookie(app);
        assertTrue(Api.signedIn());
        answer(g -> Api.post("/api/session", session("sg_session=; Path=/"), app, json(g)));
        assertEquals("sg_session=abc", sent.get(1));
        assertFalse(Api.signedIn());

        String v = Api.visitor(app);
        assertTrue(v.matches("[0-9a-f]{24}"));
        assertEquals(v, Api.visitor(app));
    }

    private static JSONObject session(String cookie) {
        try { return new JSONObject().put("set", cookie); } catch (Exception e) { throw new AssertionError(e); }
    }

    private String cached(String key) {
        try {
            Object[] got = answer(g -> Api.cacheGet(app, key, text(g)));
            return got[0] != null ? (String) got[0] : (String) got[1];
        } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @Test public void cacheAnswersEmptyThenTheLatestPut() throws Exception {
        assertEquals("empty", cached("home"));
        Api.cachePut(app, "home", "[1]");
        Host.until(() -> "[1]".equals(cached("home")));
        Api.cachePut(app, "home", "[2]");
        Host.until(() -> "[2]".equals(cached("home")));
    }

    private static Song song(int id, String key) {
        Song s = new Song();
        s.id = id; s.audioKey = key;
        return s;
    }

    private long meter() { return app.getSharedPreferences("sgm", Context.MODE_PRIVATE).getLong("meter_downloaded_bytes", 0); }

    @Test public void downloadedSongIsMeteredAndPlaysFromItsFile() throws Exception {
        BackendStandIn b = Host.serve("media/hymns/grace", "abcdef", "media/hymns/grace.m4a", "0123456789");
        // The network drops after the first bytes.
        b.server.createContext("/api/media/hymns/cut", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("abc".getBytes());
            ex.getResponseBody().flush();
            throw new IOException("dropped");
        });
        Song grace = song(7, "hymns/grace");
        Object[] got = answer(g -> Api.downloadSong(app, grace, text(g)));
        assertTrue(((String) got[0]).endsWith("/songs/7.mp3"));
        assertEquals(6, meter());
        assertTrue(((String) answer(g -> Api.downloadSong(app, song(8, "hymns/grace.m4a"), text(g)))[0]).endsWith("/songs/8.m4a"));
        assertEquals(16, meter());
        assertEquals("Download failed. Check your data and try again.", answer(g -> Api.downloadSong(app, song(9, "hymns/none.mp3"), text(g)))[1]);
        assertEquals(16, meter());
        assertNull(Api.localFile(app, song(9, "")));
        assertEquals("Download failed. Check your data and try again.", answer(g -> Api.downloadSong(app, song(10, "hymns/cut"), text(g)))[1]);
        assertNull(Api.localFile(app, song(10, "")));

        grace.localPath = Api.localFile(app, grace).getAbsolutePath();
        assertEquals(got[0], grace.localPath);
        List<DataSource> asked = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { asked.add(ds); return new ShadowMediaPlayer.MediaInfo(60000, 0); });
        Robolectric.setupService(PlaybackService.class).playQueue(Collections.singletonList(grace), 0, false);
        assertEquals(Collections.singletonList(DataSource.toDataSource(grace.localPath)), asked);
    }

    /** The picker's answer: the file's display name. */
    static class Picked extends BaseCursor {
        @Override public int getColumnIndex(String c) { return OpenableColumns.DISPLAY_NAME.equals(c) ? 0 : -1; }
        @Override public boolean moveToFirst() { return true; }
        @Override public String getString(int i) { return "My Hymn: take/2.mp3"; }
        @Override public void close() {}
    }

    @Test public void importCopiesThePickedFileUnderASafeName() throws Exception {
        Uri picked = Uri.parse("content://picker/1"), revoked = Uri.parse("content://picker/2");
        shadowOf(app.getContentResolver()).setCursor(picked, new Picked());
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("choir".getBytes()));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(revoked, () -> new InputStream() {
            @Override public int read() throws IOException { throw new IOException("revoked"); }
        });
        String[] got = ((String) answer(g -> Api.importPracticeTrack(app, picked, text(g)))[0]).split("\\|", 2);
        assertEquals("My Hymn: take/2.mp3", got[1]);
        File f = new File(got[0]);
        assertEquals(new File(app.getFilesDir(), "choir"), f.getParentFile());
        assertTrue(f.getName().matches("[0-9]+_My_Hymn__take_2\\.mp3"));
        assertEquals("choir", new String(Files.readAllBytes(f.toPath())));
        assertEquals("That file could not be brought in.", answer(g -> Api.importPracticeTrack(app, revoked, text(g)))[1]);
    }

    @Test public void coverArtIsDownsampledCachedAndKeptOffARowReboundToNoArt() throws Exception {
        BackendStandIn b = Host.serve();
        new File(b.data, "media/art").mkdirs();
        ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "png", new File(b.data, "media/art/big.png"));
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(b.data, "media/art/small.png"));

        ImageView view = new ImageView(app);
        Api.loadArt(view, "art/big.png");
        Host.until(() -> view.getDrawable() != null);
        Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(512, bmp.getWidth());
        assertEquals(256, bmp.getHeight());
        ImageView again = new ImageView(app);
        Api.loadArt(again, "art/big.png");
        assertNotNull(again.getDrawable());

        // A re-used row bound to a song with no art while its download is pending.
        ImageView moved = new ImageView(app);
        Api.loadArt(moved, "art/small.png");
        Api.loadArt(moved, "");
        Host.until(() -> { ImageView probe = new ImageView(app); Api.loadArt(probe, "art/small.png"); return probe.getDrawable() != null; });
        Thread.sleep(50);
        Host.idle(0);
        assertNull(((BitmapDrawable) moved.getDrawable()).getBitmap());
    }
}
