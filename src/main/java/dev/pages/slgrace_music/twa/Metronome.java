package dev.pages.slgrace_music.twa;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/** Count-in and a running click, timed on the main looper. */
public final class Metronome {

    private final Handler ui = new Handler(Looper.getMainLooper());
    private ToneGenerator tones;
    private boolean running = false;
    private int bpm = 100;
    private int beatsPerBar = 4;
    private int beat = 0;
    private Runnable countTick;

    private final Runnable tickRun = new Runnable() {
        @Override public void run() {
            if (!running) return;
            click(beat == 0);
            // Wraps to 0 after the last beat of the bar, so click(true) marks each bar's first
            // beat. With 3 beats the sequence is 0,1,2,0.
            beat = (beat + 1) % Math.max(1, beatsPerBar);
            ui.postDelayed(this, intervalMs());
        }
    };

    private long intervalMs() {
        // bpm is clamped to 40..200, giving 300..1500 ms. For example, 100 bpm is 600 ms.
        return Math.max(150L, Math.round(60000.0 / Math.max(40, Math.min(200, bpm))));
    }

    private void ensureTones() {
        if (tones == null) {
            try { tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 80); }
            catch (Exception ignored) { tones = null; }
        }
    }

    /** A short tick, a different tone for the first beat of the bar. Stays silent if no tone generator is available. */
    private void click(boolean downbeat) {
        ensureTones();
        if (tones == null) return;
        try { tones.startTone(downbeat ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP, 90); }
        catch (Exception ignored) {}
    }

    public boolean isRunning() { return running; }

    public void start(int bpm, int beatsPerBar) {
        // Clears any pending tick first, so two tickRun chains never run at once.
        stop();
        this.bpm = bpm;
        this.beatsPerBar = Math.max(1, beatsPerBar);
        this.beat = 0;
        running = true;
        ui.post(tickRun);
    }

    public void stop() {
        running = false;
        ui.removeCallbacks(tickRun);
        ui.removeCallbacks(countTick);
        // Releases the tone generator. click recreates it on the next beat.
        if (tones != null) { try { tones.release(); } catch (Exception ignored) {} tones = null; }
    }

    /**
     * Plays one full bar of clicks as a count-in, then calls onDone one
     * beat interval after the last click.
     */
    public void countIn(int bpm, int beatsPerBar, final Runnable onDone) {
        stop();
        this.bpm = bpm;
        this.beatsPerBar = Math.max(1, beatsPerBar);
        final int beats = this.beatsPerBar;
        final int[] i = { 0 };
        // Held in an array so the lambda can repost itself.
        final Runnable[] tick = new Runnable[1];
        // At 120 bpm with 4 beats, clicks fall at 0, 500, 1000 and 1500 ms, and onDone runs at
        // 2000 ms.
        tick[0] = () -> {
            if (i[0] < beats) {
                click(i[0] == 0);
                i[0]++;
                ui.postDelayed(tick[0], intervalMs());
            } else if (onDone != null) {
                onDone.run();
            }
        };
        ui.post(countTick = tick[0]);
    }
}
