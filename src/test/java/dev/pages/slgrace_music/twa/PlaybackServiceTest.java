package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.IBinder;

import backend.BackendStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Context app = Host.app();
    /**
     * Keyed by the DataSource of each key's media URL; the provider falls back to a three-minute
     * track with no prepare delay.
     */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * Records only track changes, queue end and queue failure, in call order, so a test can
     * compare the whole sequence.
     */
    private final PlaybackService.Listener listener = new PlaybackService.Listener() {
        @Override public void onTrack(Song song, int index) { heard.add("track " + index); }
        @Override public void onPlayState(boolean playing) {}
        @Override public void onProgress(int posMs, int durMs) {}
        @Override public void onQueueEnded() { heard.add("ended"); }
        @Override public void onQueueFailed() { heard.add("failed"); }
    };
    private PlaybackService svc;

    /** The device: three-minute tracks unless a test says otherwise, and the service as the app starts it. */
    @Before public void device() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> media.getOrDefault(ds, new ShadowMediaPlayer.MediaInfo(180000, 0)));
        svc = started();
    }

    private PlaybackService started() {
        PlaybackService s = Robolectric.setupService(PlaybackService.class);
        s.setListener(listener, Api.visitor(app));
        return s;
    }

    /**
     * prepareMs is how long the shadow player waits before it finishes preparing.
     */
    private void media(String key, int durationMs, int prepareMs) {
        media.put(DataSource.toDataSource(Api.mediaUrl(key)), new ShadowMediaPlayer.MediaInfo(durationMs, prepareMs));
    }

    /**
     * ShadowMediaPlayer throws this IOException when that source is set on a player.
     */
    private static void unreachable(String key) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(Api.mediaUrl(key)), new IOException("unreachable"));
    }

    private static List<Song> songs(boolean radio, String... keys) {
        List<Song> out = new ArrayList<>();
        for (String k : keys) {
            Song s = new Song();
            // Keys starting "id0" get id 0; others get 40 plus their position, so a one-song
            // queue's song has id 40.
            s.id = k.startsWith("id0") ? 0 : 40 + out.size();
            s.title = k; s.audioKey = k; s.radioItem = radio;
            out.add(s);
        }
        return out;
    }

    /**
     * Always starts at index 0; idle(0) lets the work posted for preparing run.
     */
    private void play(PlaybackService s, boolean radio, String... keys) {
        s.playQueue(songs(radio, keys), 0, radio);
        Host.idle(0);
    }

    /**
     * Reads the CrashDiary file in the app's files folder; it throws IOException when nothing has
     * been written.
     */
    private String diary() throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), CrashDiary.FILE).toPath()));
    }

    /**
     * Plays through the binder's instance and checks svc; next(true) moves to track 1, and 180 s
     * later the last track ends, giving "ended" and a stopped player.
     */
    @Test public void boundServicePlaysAQueueToItsEnd() {
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), svc.onBind(null));
        PlaybackService[] bound = {null};
        app.bindService(new Intent(app, PlaybackService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { bound[0] = ((PlaybackService.LocalBinder) b).get(); }
            @Override public void onServiceDisconnected(ComponentName n) {}
        }, Context.BIND_AUTO_CREATE);
        Host.idle(0);
        play(bound[0], false, "a.mp3", "b.mp3");
        assertTrue(svc.isPlaying());
        svc.toggle();
        assertFalse(svc.isPlaying());
        svc.toggle();
        assertTrue(svc.isPlaying());
        svc.next(true);
        Host.idle(180000);
        assertEquals(Arrays.asList("track 0", "track 1", "ended"), heard);
        assertFalse(svc.isPlaying());
    }

    /**
     * Trace: next gives 1, prev gives 0; with repeat 1, prev at 0 wraps to 2; after 5 s prev
     * restarts 2 (under 1 s, no new onTrack); with repeat 2 the track's end replays 2, and prev
     * and next keep index 2.
     */
    @Test public void nextPrevRestartAndRepeat() {
        play(svc, false, "a.mp3", "b.mp3", "c.mp3");
        svc.next(true);
        svc.prev();
        assertEquals(0, svc.index);
        svc.repeat = 1;
        svc.prev();
        assertEquals(2, svc.index);
        Host.idle(5000);
        svc.prev();
        Host.idle(0);
        assertEquals(2, svc.index);
        assertTrue(svc.position() < 1000);

        svc.repeat = 2;
        Host.idle(180000);
        assertEquals(2, svc.index);
        assertEquals(Arrays.asList("track 0", "track 1", "track 0", "track 2", "track 2"), heard);
        svc.prev();
        svc.next(true);
        assertEquals(2, svc.index);
    }

    /**
     * Thirty random advances over three songs; a pick equal to the current index would fail at
     * once.
     */
    @Test public void shuffleNeverRepeatsTheCurrentSong() {
        play(svc, false, "a.mp3", "b.mp3", "c.mp3");
        svc.shuffle = true;
        for (int i = 0; i < 30; i++) {
            int before = svc.index;
            svc.next(true);
            assertNotEquals(before, svc.index);
        }
    }

    /**
     * After the only track ends, a further next(false) adds no second "ended".
     */
    @Test public void finiteQueueSignalsItsEndOnce() {
        play(svc, false, "a.mp3");
        Host.idle(180000);
        svc.next(false);
        assertEquals(Arrays.asList("track 0", "ended"), heard);
    }

    /**
     * Speed, semitones and the loop set beforehand are reset when a radio queue starts; after 3 s
     * of play a seek to 60 s is ignored, and two advances over two items wrap back to 0.
     */
    @Test public void radioWrapsNeverSeeksAndDropsPractice() {
        svc.setPractice(1.5f, 3);
        svc.setLoop(1000, 2000);
        play(svc, true, "r1.mp3", "r2.mp3");
        assertEquals(1f, svc.practiceSpeed, 0);
        assertEquals(0, svc.practiceSemitones);
        assertEquals(-1, svc.loopStartMs);
        Host.idle(3000);
        svc.seekTo(60000);
        assertTrue(svc.position() < 4000);
        svc.next(true);
        svc.next(true);
        assertEquals(0, svc.index);
    }

    @Config(shadows = ParamsPlayer.class)
    @Test public void pausedDuringAPrepareOrAPracticeChangeStaysPaused() {
        // The player is paused during its 1 s prepare and must stay paused after it; the
        // ParamsPlayer shadow starts a prepared or paused player when params are set, so
        // setPractice must not leave it playing.
        media("slow.mp3", 180000, 1000);
        play(svc, false, "slow.mp3");
        svc.toggle();
        Host.idle(2000);
        assertFalse(svc.isPlaying());
        svc.setPractice(0.75f, 2);
        assertFalse(svc.isPlaying());
        svc.resume();
        assertTrue(svc.isPlaying());
    }

    /**
     * The skip to index 1 lands at exactly 2000 + 4000 + 8000 = 14000 ms: still 0 at 13999 ms,
     * then 1 and playing.
     */
    @Test public void brokenItemIsRetriedWithBackOffThenSkipped() {
        unreachable("bad.mp3");
        play(svc, false, "bad.mp3", "good.mp3");
        Host.idle(2000 + 4000 + 8000 - 1);
        assertEquals(0, svc.index);
        Host.idle(1);
        assertEquals(1, svc.index);
        assertTrue(svc.isPlaying());
    }

    /**
     * Both items fail within 120 s; no onTrack is reported for either, "failed" comes once, and
     * the player is stopped.
     */
    @Test public void queueWhereEveryItemFailsReportsFailureOnce() {
        unreachable("bad1.mp3");
        unreachable("bad2.mp3");
        play(svc, false, "bad1.mp3", "bad2.mp3");
        Host.idle(120000);
        assertEquals(Arrays.asList("failed"), heard);
        assertFalse(svc.isPlaying());
    }

    /**
     * 60 s is far past the 14 s after which a failing item is skipped, yet the index stays 0
     * because the pause stopped the retry.
     */
    @Test public void pauseDuringABackOffStopsTheRetry() {
        unreachable("bad.mp3");
        play(svc, false, "bad.mp3", "good.mp3");
        svc.pause();
        Host.idle(60000);
        assertEquals(0, svc.index);
    }

    /**
     * The notification's action strings reach the service through onStartCommand.
     */
    @Test public void notificationActionsDriveThePlayer() {
        play(svc, false, "a.mp3", "b.mp3");
        svc.onStartCommand(new Intent("sgm.PAUSE"), 0, 1);
        assertFalse(svc.isPlaying());
        svc.onStartCommand(new Intent("sgm.PLAY"), 0, 2);
        assertTrue(svc.isPlaying());
        svc.onStartCommand(new Intent("sgm.NEXT"), 0, 3);
        assertEquals(1, svc.index);
        svc.onStartCommand(new Intent("sgm.PREV"), 0, 4);
        assertEquals(0, svc.index);
    }

    /**
     * The hook runs once, at track 0's natural end, before the advance; manual next and prev never
     * call it. Its exception is written to the diary, and the queue still moves to 1. The radio
     * queue advances to 1 without calling it.
     */
    @Test public void naturalBreakRunsBeforeTheAdvanceButNotForRadio() throws Exception {
        List<Integer> breaks = new ArrayList<>();
        svc.onNaturalBreak = () -> { breaks.add(svc.index); throw new IllegalStateException("break hook broke"); };
        play(svc, false, "a.mp3", "b.mp3");
        svc.next(true);
        svc.prev();
        Host.idle(180000);
        assertEquals(Arrays.asList(0), breaks);
        assertEquals(1, svc.index);
        assertTrue(diary().contains("break hook broke"));

        play(svc, true, "r1.mp3", "r2.mp3");
        Host.idle(180000);
        assertEquals(1, svc.index);
        assertEquals(1, breaks.size());
    }

    /**
     * A listener that throws on every track does not stop playback; its message lands in the
     * diary.
     */
    @Test public void throwingListenerIsWrittenToTheDiaryAndPlaybackGoesOn() throws Exception {
        svc.setListener(new PlaybackService.Listener() {
            @Override public void onTrack(Song song, int index) { throw new IllegalStateException("listener broke"); }
            @Override public void onPlayState(boolean playing) {}
            @Override public void onProgress(int posMs, int durMs) {}
            @Override public void onQueueEnded() {}
            @Override public void onQueueFailed() {}
        }, "");
        play(svc, false, "a.mp3");
        assertTrue(svc.isPlaying());
        assertTrue(diary().contains("listener broke"));
    }

    @Test public void aShortTrackListenedToTheEndCountsOnePlay() throws Exception {
        BackendStandIn b = Host.serve();
        media("short.mp3", 6000, 0);
        play(svc, false, "short.mp3");
        Thread.sleep(6100);
        Host.idle(500);
        Host.until(() -> b.plays.size() == 1);
        JSONObject p = b.plays.get(0);
        assertEquals(40, p.getInt("post_id"));
        assertEquals(Api.visitor(app), p.getString("visitor"));
        assertEquals(1, p.getJSONObject("evidence").getJSONArray("heartbeats_ms").length());
        assertTrue(p.getJSONObject("evidence").getLong("listened_ms") >= 6000);
    }

    /**
     * Four services: a three-minute track given only about 7 s, a song with id 0, a radio item,
     * and a short track paused before the real 6.1 s pass; none of them reports a play.
     */
    @Test public void noPlayForRadioIdZeroPausedTimeOrALongTrackBefore30s() throws Exception {
        BackendStandIn b = Host.serve();
        media("short.mp3", 6000, 0);
        media("id0.mp3", 6000, 0);
        PlaybackService paused = started(), zero = started(), radio = started();
        play(svc, false, "long.mp3");
        play(zero, false, "id0.mp3");
        play(radio, true, "short.mp3");
        play(paused, false, "short.mp3");
        paused.pause();
        Thread.sleep(6100);
        Host.idle(500);
        paused.resume();
        Host.idle(1000);
        Thread.sleep(300);
        Host.idle(0);
        assertEquals(0, b.plays.size());
    }

    /** Records the PlaybackParams the service gives the player; as on a device, a non-zero speed starts a prepared or paused player. */
    @Implements(MediaPlayer.class)
    public static class ParamsPlayer extends ShadowMediaPlayer {
        /**
         * Holds the most recent params the service set; a test sets params before reading this
         * field.
         */
        static PlaybackParams last;
        @Implementation protected void setPlaybackParams(PlaybackParams p) {
            last = p;
            if (p.getSpeed() != 0 && (getState() == State.PREPARED || getState() == State.PAUSED)) start();
        }
    }

    @Config(shadows = ParamsPlayer.class)
    @Test public void practiceSetsSpeedPitchAndTheABLoop() {
        play(svc, false, "a.mp3");
        svc.setPractice(0.75f, 12);
        assertEquals(0.75f, ParamsPlayer.last.getSpeed(), 1e-6);
        assertEquals(2f, ParamsPlayer.last.getPitch(), 1e-6);
        svc.setPractice(1f, -1);
        assertEquals(Math.pow(2, -1 / 12.0), ParamsPlayer.last.getPitch(), 1e-6);

        svc.setLoop(2000, 5000);
        Host.idle(5500);
        assertTrue(svc.position() < 3000);
        svc.clearPractice();
        assertEquals(1f, ParamsPlayer.last.getPitch(), 1e-6);
        Host.idle(10000);
        assertTrue(svc.position() > 10000);
    }
}
