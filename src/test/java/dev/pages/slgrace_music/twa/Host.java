package dev.pages.slgrace_music.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import backend.BackendStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the app, the server stand-in, waiting on the main looper, and app statics. */
final class Host {
    private Host() {}

    private static BackendStandIn seed;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The stand-in on stubs/data, routed to. */
    static BackendStandIn backend() throws Exception {
        if (seed == null) seed = BackendStandIn.start(new File("stubs/data"));
        return seed.use();
    }

    /** A stand-in on a data folder of its own: pairs of file name and content. */
    static BackendStandIn serve(String... files) throws Exception {
        File dir = Files.createTempDirectory(new File("target").toPath(), "data").toFile();
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(dir, files[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return BackendStandIn.start(dir);
    }

    /** What the device gives the start: PlaybackService to bind, and three minutes of media for any source. */
    static PlaybackService device() {
        PlaybackService svc = Robolectric.setupService(PlaybackService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PlaybackService.class), svc.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        return svc;
    }

    /** MainActivity's column: greeting, blessing, reminder box, play button, now playing, banner. */
    static LinearLayout column(Activity a) {
        return (LinearLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper's clock forward, running what falls due. */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until the condition holds, for background threads that post to it. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 4000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits for the app's background thread of that name to end. */
    static void threadEnds(String name) throws InterruptedException {
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name)));
    }

    /** Sets an app static, as a test needs it: statics outlive a test. */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Puts a class's statics back as a new process has them (its status texts aside). */
    static void reset(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType() == String.class) continue;
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : f.getType() == long.class ? (Object) 0L : null);
        }
    }
}
