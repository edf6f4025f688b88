package dev.pages.slgrace_music.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import backend.BackendStandIn;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app, the server stand-in on stubs/data, and waiting on the main looper. */
final class Host {
    private Host() {}

    static BackendStandIn backend;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static BackendStandIn backend() throws Exception {
        if (backend == null) backend = BackendStandIn.start(new File("stubs/data"));
        return backend;
    }

    /** Runs the main looper until the condition holds, for background threads that post to it. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 4000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
