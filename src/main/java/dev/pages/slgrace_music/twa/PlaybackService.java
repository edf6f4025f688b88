package dev.pages.slgrace_music.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/* ═══════════════════════════════════════════════════════════════════════
   Playback Service
   The player lives here (foreground service) so audio survives screen-off
   and the app backgrounding.  It exposes a MediaSession for the system
   media notification + lockscreen controls, and counts plays to the
   /api/stream/play endpoint.
   ═══════════════════════════════════════════════════════════════════════ */
public class PlaybackService extends Service {

    /**
     * Every call into the listener is wrapped in a try/catch and reported to CrashDiary, so a
     * throwing handler never stops playback.
     */
    public interface Listener {
        void onTrack(Song song, int index);
        void onPlayState(boolean playing);
        void onProgress(int posMs, int durMs);
        void onQueueEnded();
        /** Playback failed: the items kept failing even after retries, or
         *  the queue ran out after a failed item. */
        void onQueueFailed();
    }

    public class LocalBinder extends Binder {
        public PlaybackService get() { return PlaybackService.this; }
    }

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mp;
    private MediaSession session;
    private Listener listener;

    /** Runs after a song plays through naturally (not a skip), before the
     *  service advances to the next track.  Never fires for radio items. */
    public Runnable onNaturalBreak;

    /**
     * Public and mutable, but only playQueue() replaces its contents; index must stay within it,
     * or at -1 for "nothing selected".
     */
    public final List<Song> queue = new ArrayList<>();
    public int index = -1;
    public boolean shuffle = false;
    public int repeat = 0;          // 0 off, 1 all, 2 one
    /* Practice mode: speed, pitch shift in semitones and an A→B loop
       (ms; -1 = off).  Applied via PlaybackParams + seek-back. */
    public float practiceSpeed = 1.0f;
    public int practiceSemitones = 0;
    public int loopStartMs = -1, loopEndMs = -1;
    public boolean radioMode = false;

    private final Handler tick = new Handler(Looper.getMainLooper());
    private boolean counted = false;                  // sent /play this track?
    /**
     * listenedMs counts wall-clock time while the player reports playing. lastTick == 0 only sets
     * the baseline, and a paused tick resets it, so paused time is never credited.
     */
    private long listenedMs = 0, lastTick = 0, lastBeatMs = 0;
    private final List<Long> heartbeats = new ArrayList<>();
    private String visitor = "";

    /* Queue-end semantics: onQueueEnded fires exactly once per finite
       queue run (reset when a fresh track starts), and a queue that ends
       because items kept erroring is reported as a failure so the UI can
       stop without spinning through the list again. */
    private boolean endSignalled = false, endViaError = false;
    private boolean preparedFlag = false;   // current track prepared → seek allowed
    private boolean playerError = false;    // last prepare failed → resume retries
    private int errStreak = 0;              // consecutive failed advances (no success)

    /* Retry budget: a failed prepare retries the SAME item with backoff
       before advancing.  Once the budget is spent the player advances to
       the next item, and stops only when every item in the queue failed. */
    private boolean wantPlay = false;            // user intends playback (gates retries)
    private int itemRetries = 0;                 // retries spent on the current item
    private boolean retryPending = false;        // a backoff retry is scheduled
    private int retryIndex = -1;                 // index the pending retry is for

    private static final int MAX_ITEM_RETRIES = 3;
    /**
     * Indexed by retry number minus one: first retry after 2000 ms, second 4000, third 8000. That
     * is 14 s of waiting, across four prepare attempts, before the item is given up.
     */
    private static final long[] RETRY_BACKOFF_MS = {2000, 4000, 8000};

    private final Runnable retryRunnable = new Runnable() {
        @Override public void run() {
            if (!retryPending) return; retryPending = false;
            if (!wantPlay) return;                       // user paused meanwhile
            // Drop the retry if the user moved to another item or the queue shrank while the
            // backoff was pending.
            if (index < 0 || index != retryIndex || index >= queue.size()) return;
            prepareCurrent();
        }
    };

    @Override public IBinder onBind(Intent i) { return binder; }

    @Override public void onCreate() {
        super.onCreate();
        // Install the crash handler before anything else.
        CrashDiary.install(this);
        mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA).build());
        // Keeps the CPU awake while playing with the screen off; this needs the WAKE_LOCK
        // permission.
        mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

        mp.setOnCompletionListener(p -> onComplete());
        // If the user paused during the async prepare, the track ends up prepared but not started.
        // resume() then takes the plain start() path.
        mp.setOnPreparedListener(p -> {
            // Audio is now actually decodable.  Mark prepared BEFORE starting
            // so any seek/practice work fires; clear the error streak — the
            // queue is genuinely playable again.
            preparedFlag = true; playerError = false; errStreak = 0; itemRetries = 0; retryPending = false; applyPractice();
            // Start audio first, then update the notification/session.
            if (wantPlay) { try { p.start(); } catch (Exception ignored) {} }
            pushState();
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and advance a second time.
        mp.setOnErrorListener((p, w, e) -> { handleError(); return true; });

        session = new MediaSession(this, "TunehallMusic");
        session.setCallback(new MediaSession.Callback() {
            /* Every media-session button crosses a binder/main-thread edge;
               a throw there would crash the whole service, so each entry
               point is guarded. */
            @Override public void onPlay()  { try { resume(); } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); } }
            @Override public void onPause() { try { pause();  } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); } }
            @Override public void onSkipToNext()     { try { next(true); } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); } }
            @Override public void onSkipToPrevious() { try { prev();     } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); } }
            @Override public void onSeekTo(long ms)  { try { if (!radioMode) seekTo((int) ms); } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); } }
            @Override public void onStop()  { try { pause(); } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); } }
        });
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The ticker runs every 500 ms for the service's lifetime, playing or not, until
        // shutdown() or onDestroy() removes it.
        tick.post(ticker);
    }

    /* ── Tracking ───────────────────────────────────────────────────── */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            if (mp != null && mp.isPlaying()) {
                if (lastTick > 0) listenedMs += now - lastTick;
                lastTick = now;
                Song s = current();
                // Only catalogue tracks with a positive id are tracked; radio items and id 0 are
                // never counted.
                if (s != null && !s.radioItem && s.id > 0) {
                    // Ticks are about 500 ms apart, so each heartbeat lands on the first tick at
                    // or past the next 5000 ms of listening and records the player position.
                    if (listenedMs - lastBeatMs >= 5000) {
                        lastBeatMs = listenedMs;
                        try { heartbeats.add((long) mp.getCurrentPosition()); } catch (Exception ignored) {}
                    }
                    if (!counted) {
                        int dur = mp.getDuration();
                        // Short tracks count after their full length, e.g. a 20 s track counts at
                        // 20000 ms listened; anything else, or an unknown duration, counts at
                        // 30000 ms.
                        long thr = (dur > 0 && dur < 35000) ? dur : 30000;
                        if (listenedMs >= thr) { counted = true; countPlay(s); }
                    }
                }
            } else lastTick = now;

            /* Practice A→B loop: once the position passes B, seek back to A.
               Gated by preparedFlag so we never seek a dead player. */
            if (mp != null && !radioMode && preparedFlag
                    && loopStartMs >= 0 && loopEndMs > loopStartMs) {
                try {
                    // Checked only once per tick, so playback can run past B by up to about 500 ms
                    // before jumping back.
                    if (mp.getCurrentPosition() >= loopEndMs) mp.seekTo(loopStartMs);
                } catch (Exception ignored) {}
            }
            if (mp != null && listener != null && index >= 0 && preparedFlag) {
                try { listener.onProgress(position(), duration()); } catch (Exception e) { CrashDiary.report(PlaybackService.this, e); }
            }
            tick.postDelayed(this, 500);
        }
    };

    private void countPlay(Song s) {
        try {
            JSONObject body = new JSONObject();
            body.put("post_id", s.id);
            body.put("visitor", visitor);
            body.put("source", "app");
            JSONObject ev = new JSONObject();
            JSONArray hb = new JSONArray();
            for (long h : heartbeats) hb.put(h);
            ev.put("heartbeats_ms", hb);
            ev.put("listened_ms", listenedMs);
            try { ev.put("duration_ms", mp.getDuration()); } catch (Exception ignored) {}
            ev.put("completed", false);
            body.put("evidence", ev);
            // The result is ignored and counted is already true, so a failed post is not retried
            // for this track.
            Api.post("/api/stream/play", body, (b, e) -> {});
        } catch (Exception ignored) {}
    }

    /* ── Public API ─────────────────────────────────────────────────── */
    public void setListener(Listener l, String vis) { listener = l; visitor = vis == null ? "" : vis; }

    public Song current() { return (index >= 0 && index < queue.size()) ? queue.get(index) : null; }
    public boolean isPlaying() { return mp != null && mp.isPlaying(); }
    /**
     * Returns 0 when the player is in a bad state or has been released and nulled.
     */
    public int position() { try { return mp.getCurrentPosition(); } catch (Exception e) { return 0; } }
    public int duration() { try { return mp.getDuration(); } catch (Exception e) { return 0; } }

    public void playQueue(List<Song> list, int startAt, boolean radio) {
        // The caller's list is copied, so later changes to it do not touch the queue.
        queue.clear(); queue.addAll(list); radioMode = radio;
        // Radio wraps at the end through radioMode in next(), not through repeat.
        if (radio) { repeat = 0; shuffle = false; }
        /* Radio can't use practice mode: drop any live A-B loop and
           pitch/speed tweak carried over from the previous queue. */
        if (radio) clearPractice();
        // If startAt is out of range, playAt() returns at once and index stays -1, so nothing
        // plays.
        index = -1; endSignalled = false;      // fresh run → report end again
        playAt(startAt);
    }

    public void playAt(int i) {
        if (i < 0 || i >= queue.size()) return;
        index = i; wantPlay = true; cancelRetry(); itemRetries = 0; endSignalled = false; endViaError = false;
        // Resetting lastTick keeps time from the previous track out of this track's listenedMs.
        counted = false; listenedMs = 0; lastBeatMs = 0; heartbeats.clear(); lastTick = System.currentTimeMillis();
        Song s = queue.get(i);
        // On failure no metadata, notification or onTrack is sent for this item; handleError() has
        // already taken over.
        if (!prepareCurrent()) return;    // prepareCurrent set the error state
        updateMediaMetadata(s);
        // Same id as in pushState(), so each update replaces the one foreground notification.
        startForeground(7, buildNotification(s, true));
        if (listener != null) try { listener.onTrack(s, i); } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); }
        pushState();
    }

    /** Reset + prepare the item at index.  Returns true if a start is
     *  genuinely in flight (async prepare); returns false only on a thrown
     *  exception (bad path/network), which routes to handleError(). */
    private boolean prepareCurrent() {
        if (index < 0 || index >= queue.size()) return false;
        Song s = queue.get(index);
        try {
            mp.reset();
            String a = s.audioUrl();
            if (!a.startsWith("http") && new File(a).isFile()) mp.setDataSource(a);
            else if (!a.startsWith("http") && !a.startsWith("/")) mp.setDataSource(a);
            else {
                String u = a.startsWith("/") ? ("https://tunehall.example" + a) : a;
                mp.setDataSource(u);
            }
            preparedFlag = false;        // not decodable until onPrepared
            mp.prepareAsync();           // onPrepared → applyPractice + start
            return true;
        } catch (Exception e) {
            handleError();
            return false;
        }
    }

    /** A track failed to prepare.  Retry the same item (backoff) before
     *  advancing; only after the retry budget does the player advance.
     *  Termination rule: a queue is declared "failed" and left paused when
     *  the player has had no successful prepare for more consecutive
     *  advances than the queue length — i.e. genuinely every track is
     *  unreachable.  A single dead track in an otherwise playing queue
     *  just advances. */
    private void handleError() {
        // When paused, the failure is only recorded; the next resume() goes through playAt().
        playerError = true; preparedFlag = false;
        if (!wantPlay) return;
        // Each item gets one attempt plus three retries before errStreak counts it as failed.
        if (itemRetries < MAX_ITEM_RETRIES) {
            itemRetries++;
            scheduleRetry();
            return;
        }
        itemRetries = 0;
        errStreak++;
        // errStreak is reset only by a successful prepare, not by playAt(). With three items all
        // failing, the fourth exhausted item stops playback. Math.max keeps the limit at 1 or more
        // for an empty queue.
        if (errStreak > Math.max(1, queue.size())) {
            pause();
            if (listener != null) try { listener.onQueueFailed(); } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); }
        } else {
            // Only matters if this advance runs off the end of the queue; playAt() clears it for
            // any item it starts.
            endViaError = true;
            next(false);
        }
    }
    private void scheduleRetry() {
        cancelRetry(); retryPending = true; retryIndex = index;
        // itemRetries was already incremented, so a value of 1 picks 2000 ms; Math.min pins any
        // larger count to the last entry.
        long delay = RETRY_BACKOFF_MS[Math.min(itemRetries - 1, RETRY_BACKOFF_MS.length - 1)];
        tick.postDelayed(retryRunnable, delay);
    }
    private void cancelRetry() { retryPending = false; tick.removeCallbacks(retryRunnable); }

    public void resume() {
        wantPlay = true;
        // Read as (!playerError && preparedFlag) || index < 0, since && binds tighter than ||.
        if (!playerError && preparedFlag || index < 0) {
            /* Happy path / nothing to play: resume the paused player.
               (Practice params survive a pause; the player was prepared
               with them.) */
            try { mp.start(); } catch (Exception ignored) {}
            pushState();
            return;
        }
        // Player never prepared or last prepare failed: re-enter the full
        // playAt() path instead of calling start() on a stopped player.
        playAt(index);
    }
    /**
     * Clearing wantPlay also stops a pending retry, or a prepare in flight, from starting audio.
     */
    public void pause()  { wantPlay = false; cancelRetry(); try { mp.pause(); } catch (Exception ignored) {} pushState(); }
    public void toggle() {
        // wantPlay is checked too, so a tap during an async prepare or a retry backoff pauses
        // instead of restarting the item.
        if (!isPlaying() && !wantPlay) resume(); else pause();
    }

    public void next(boolean userTriggered) {
        try {
        if (queue.isEmpty()) return;
        // Repeat-one applies only to automatic advances; a user skip moves on.
        if (repeat == 2 && !userTriggered && !radioMode) { playAt(index); return; }
        int ni;
        // The size check is what lets the do-while end; the pick is uniform over the other
        // indices, and earlier tracks may come back.
        if (shuffle && !radioMode && queue.size() > 1) {
            do { ni = new Random().nextInt(queue.size()); } while (ni == index);
        } else ni = index + 1;
        if (ni >= queue.size()) {
            // Radio always wraps to the start regardless of repeat.
            if (repeat == 1 || radioMode) ni = 0;
            else { pause();
                if (listener != null && !endSignalled) {
                    endSignalled = true;     // ONE end signal per finite run
                    /* Listener dispatch guarded: a Throwable from the UI's
                       queue-ended/failed handler must never propagate through
                       the media-session binder. */
                    try { if (endViaError) listener.onQueueFailed(); else listener.onQueueEnded(); }
                    catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); }
                }
                return; }
        }
        playAt(ni);
        } catch (Throwable t) { CrashDiary.report(this, t); }
    }
    public void prev() {
        try {
        if (queue.isEmpty()) return;
        // 4-second restart grace window: if you're more than 4s into a song and
        // you hit ⏮, restart it instead of jumping back.  Radio can't seek.
        if (position() > 4000 && !radioMode) { seekTo(0); return; }
        // At the first item, repeat-all wraps to the last one; otherwise the first item restarts.
        int pi = index - 1; if (pi < 0) pi = repeat == 1 ? queue.size() - 1 : 0;
        playAt(pi);
        } catch (Throwable t) { CrashDiary.report(this, t); }
    }
    public void seekTo(int ms) { if (radioMode) return; try { mp.seekTo(ms); } catch (Exception ignored) {} }

    public void setVolume(float v) { try { mp.setVolume(v, v); } catch (Exception ignored) {} }

    /* Practice mode: speed + semitone pitch + seek-only A→B loop. */
    void applyPractice() {
        if (mp == null) return;
        try {
            PlaybackParams pp = new PlaybackParams();
            pp.setSpeed(practiceSpeed);
            // Pitch ratio is 2^(n/12): +12 gives 2.0, -12 gives 0.5, +1 about 1.0595. Speed is set
            // separately.
            pp.setPitch((float) Math.pow(2, practiceSemitones / 12.0));
            // A non-zero speed also starts a prepared or paused player, so one the user has not
            // asked to play is paused again.
            mp.setPlaybackParams(pp);
            if (!wantPlay && mp.isPlaying()) mp.pause();
        } catch (Throwable ignored) {}
    }
    public void setPractice(float speed, int semitones) {
        // When not yet prepared, the values are stored and onPrepared applies them.
        practiceSpeed = speed; practiceSemitones = semitones; if (preparedFlag) applyPractice();
    }
    /**
     * Values are stored without checks; the ticker ignores the loop unless A >= 0 and B > A.
     */
    public void setLoop(int aMs, int bMs) { loopStartMs = aMs; loopEndMs = bMs; }
    public void clearLoop() { loopStartMs = -1; loopEndMs = -1; }
    public void clearPractice() { practiceSpeed = 1f; practiceSemitones = 0; clearLoop(); if (preparedFlag) applyPractice(); }

    private void onComplete() {
        Song done = current();
        // Repeat-one replays without the break hook; playAt() resets counted, so each replay can
        // be counted again.
        if (repeat == 2 && !radioMode) { playAt(index); return; }
        // Natural end (not loop-one): give the host a chance to run its
        // break hook; never for radio items.
        if (onNaturalBreak != null && done != null && !done.radioItem) {
            // The hook runs synchronously before the advance, and the advance still happens if it
            // throws.
            try { onNaturalBreak.run(); } catch (Exception e) { CrashDiary.report(this, e); }
        }
        next(false);
    }

    /* ── Notification + lockscreen ──────────────────────────────────── */
    private void updateMediaMetadata(Song s) {
        MediaMetadata.Builder md = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, s.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, s.radioItem ? "Tunehall Radio" : s.artistName)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "Tunehall Music");
        try { md.putLong(MediaMetadata.METADATA_KEY_DURATION, duration()); } catch (Exception ignored) {}
        session.setMetadata(md.build());
    }

    private void pushState() {
        boolean playing = isPlaying();
        // Seek is left out for radio, so system controls offer no scrubber there.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            | (radioMode ? 0 : PlaybackState.ACTION_SEEK_TO);
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(actions)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position(), 1f)
            .build());
        session.setActive(true);
        Song s = current();
        if (s != null) startForeground(7, buildNotification(s, playing));
        if (listener != null) try { listener.onPlayState(playing); } catch (Throwable t) { CrashDiary.report(PlaybackService.this, t); }
    }

    private Notification buildNotification(Song s, boolean playing) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does nothing, so repeating this on every
            // build is harmless.
            NotificationChannel ch = new NotificationChannel("playback", "Playback", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pOpen = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, "playback")
            .setContentTitle(s.title)
            .setContentText(s.radioItem ? "Tunehall Radio" : s.artistName)
            .setSmallIcon(android.R.drawable.ic_media_play)
            // Tapping the notification opens the app.
            .setContentIntent(pOpen)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(playing);
        if (session != null) {
            b.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(radioMode ? new int[]{0} : new int[]{0, 1, 2}));
        }
        // Actions via PendingIntent.getService → onStartCommand
        Intent prev = new Intent(this, PlaybackService.class).setAction("sgm.PREV");
        // The button sends the opposite of the current state: PAUSE while playing, PLAY otherwise.
        Intent pp   = new Intent(this, PlaybackService.class).setAction(playing ? "sgm.PAUSE" : "sgm.PLAY");
        Intent nx   = new Intent(this, PlaybackService.class).setAction("sgm.NEXT");
        if (!radioMode) b.addAction(android.R.drawable.ic_media_previous, "Previous", PendingIntent.getService(this, 1, prev, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        b.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play",
            PendingIntent.getService(this, 2, pp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (!radioMode) b.addAction(android.R.drawable.ic_media_next, "Next", PendingIntent.getService(this, 3, nx, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "sgm.PLAY":  resume(); break;
                    case "sgm.PAUSE": pause();  break;
                    case "sgm.NEXT":  next(true); break;
                    case "sgm.PREV":  prev();   break;
                }
            }
        } catch (Throwable t) { CrashDiary.report(this, t); }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** User swiped the task away: tear the service down instead of
        lingering as an orphan foreground service. */
    @Override public void onTaskRemoved(Intent rootIntent) { shutdown(); super.onTaskRemoved(rootIntent); }

    /** Stop playback AND the service. */
    public void shutdown() {
        wantPlay = false; cancelRetry();
        tick.removeCallbacks(ticker);
        try { if (mp != null) mp.stop(); } catch (Exception ignored) {}
        try { stopForeground(true); } catch (Exception ignored) {}
        stopSelf();
    }

    @Override public void onDestroy() {
        tick.removeCallbacks(ticker);
        tick.removeCallbacks(retryRunnable);
        try { if (session != null) session.release(); } catch (Exception ignored) {}
        try { if (mp != null) mp.release(); } catch (Exception ignored) {}
        // After this, methods that touch mp fall into their catch blocks and return defaults.
        mp = null; super.onDestroy();
    }
}
