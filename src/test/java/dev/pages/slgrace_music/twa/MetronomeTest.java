/*
 * Tests Metronome timing against Robolectric's main-looper clock, reading the tones
 * ShadowToneGenerator recorded. DOWN is the tone for a bar's first beat and BEAT is the tone for
 * every other beat. At 120 bpm a beat lasts 500 ms.
 */
package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ToneGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    private static final int DOWN = ToneGenerator.TONE_PROP_BEEP2, BEAT = ToneGenerator.TONE_PROP_BEEP;
    private final Metronome m = new Metronome();

    private static List<Integer> tones() {
        return ShadowToneGenerator.getPlayedTones().stream().map(ShadowToneGenerator.Tone::type).collect(Collectors.toList());
    }

    /**
     * Three beats a bar at 500 ms: clicks at 0, 500, 1000 and 1500 ms give DOWN BEAT BEAT DOWN;
     * after stop, 5 s more adds none.
     */
    @Test public void clicksWithTheFirstBeatOfEachBarMarkedUntilStopped() {
        m.start(120, 3);
        Host.idle(1500);
        assertTrue(m.isRunning());
        assertEquals(Arrays.asList(DOWN, BEAT, BEAT, DOWN), tones());
        m.stop();
        Host.idle(5000);
        assertEquals(4, tones().size());
    }

    /**
     * Four clicks at 0 to 1500 ms, then the callback one beat later at 2000 ms, so at 1999 ms it
     * has not run; no clicks follow the count-in.
     */
    @Test public void countInClicksOneBarThenRunsItsCallbackABeatLater() {
        boolean[] done = {false};
        m.countIn(120, 4, () -> done[0] = true);
        Host.idle(1999);
        assertEquals(Arrays.asList(DOWN, BEAT, BEAT, BEAT), tones());
        assertFalse(done[0]);
        Host.idle(1);
        assertTrue(done[0]);
        Host.idle(5000);
        assertEquals(4, tones().size());
    }

    /**
     * Stop at 600 ms leaves two clicks (0 and 500 ms). A new count-in gives DOWN BEAT, then start
     * at 600 ms begins a fresh 3-beat bar (DOWN BEAT BEAT DOWN over 1500 ms), and neither callback
     * ever runs.
     */
    @Test public void stopOrStartCutsACountInShort() {
        boolean[] done = {false};
        m.countIn(120, 4, () -> done[0] = true);
        Host.idle(600);
        m.stop();
        Host.idle(5000);
        assertEquals(Arrays.asList(DOWN, BEAT), tones());
        m.countIn(120, 4, () -> done[0] = true);
        Host.idle(600);
        m.start(120, 3);
        Host.idle(1500);
        assertEquals(Arrays.asList(DOWN, BEAT, DOWN, BEAT, DOWN, BEAT, BEAT, DOWN), tones());
        assertFalse(done[0]);
    }
}
