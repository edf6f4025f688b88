/*
 * Turns an audio file into a note sheet with alto and tenor harmony lines, and renders chosen
 * lines to a 16-bit mono WAV. analyze drives the main path. decodeToMono22050 yields samples at
 * SR. autocorrPitchTrack turns them into per-frame fractional MIDI plus a voiced flag.
 * segmentFrames groups those frames into Notes. estimateBpm then sets barDur and detectKey sets
 * tonic and mode, and both must run before harmonizeClose, which reads them. saveSheet and
 * loadSheet keep a Sheet as JSON under partsDir, named by cacheKeyFor and checked against the
 * source file size. renderMix reads the chosen parts through midiOf.
 */
package dev.pages.slgrace_music.twa;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transcribes the melody of a song on-device and harmonizes it into alto and tenor lines, rendered as
 * synthesized mono WAVs.
 *
 * Pipeline (all on-device, no model downloads):
 *  1. decode the chosen track to mono PCM;
 *  2. pitch-track it with a per-frame autocorrelation (FFT) detector that reports voiced + f0;
 *  3. segment the f0 contour into discrete notes (MIDI pitch + duration);
 *  4. detect the key (Krumhansl–Schmuckler) and harmonize close in 2 parts;
 *  5. render the chosen parts as a synthesized mix.
 */
public final class ChoirParts {
    /**
     * Only static members; the private constructor blocks instances.
     */
    private ChoirParts() {}

    static final int SR = 22050;
    /**
     * Analysis window length; autocorrPitchTrack zero-pads it to 2*FRAME = 4096 samples, the
     * power-of-two length fft needs.
     */
    static final int FRAME = 2048;
    /**
     * Frame f starts at sample f*HOP, and segmentFrames turns frame indices into seconds with
     * HOP/SR.
     */
    static final int HOP = 256;                                 // ~11.6 ms
    /**
     * These bound the lag search in autocorrPitchTrack: SR/FMAX = 22 samples, SR/FMIN = 441
     * samples.
     */
    static final double FMIN = 50.0, FMAX = 1000.0;            // vocal f0 range for singing pitch detection
    static final double VOICING_RMS_MIN = 0.01;                // below this a window is unvoiced
    static final double VOICING_PEAK_MIN = 0.30;               // autocorr peak must clear this for a voiced frame
    static final int MEDIAN_FILTER_LEN = 5;                    // odd; smooths one-frame glitches
    /**
     * MIDI ranges for the generated lines. Each spans 19 semitones, so clampOctave can always fold
     * any pitch class into it by whole octaves.
     */
    static final int ALTO_LO = 55, ALTO_HI = 74, TENOR_LO = 48, TENOR_HI = 67;

    // ---- music tables (shared by key detection + harmony) ----
    static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /**
     * Semitone offsets of the seven degrees from the tonic. chordTones stacks thirds by taking
     * every second entry, wrapping modulo 7.
     */
    static final int[] MAJOR_SCALE = {0, 2, 4, 5, 7, 9, 11};
    static final int[] MINOR_SCALE = {0, 2, 3, 5, 7, 8, 10};
    /**
     * Indexed by zero-based scale degree, the same index scalePcs uses.
     */
    static final String[] SOLFEGE = {"Do", "Re", "Mi", "Fa", "Sol", "La", "Ti"};
    /**
     * Weights per pitch class measured from the tonic, with index 0 as the tonic. detectKey
     * rotates both profiles onto each of the 12 tonics.
     */
    static final double[] KS_MAJOR = {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    static final double[] KS_MINOR = {6.33, 2.68, 3.52, 5.38, 2.6, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};

    // ===== storage =====
    public static File partsDir(Context c) { File d = new File(c.getFilesDir(), "choir/parts"); if (!d.exists()) d.mkdirs(); return d; }
    /**
     * Uses the song id when it is positive, else the file name. Characters other than letters,
     * digits, dot, underscore and hyphen become underscores, and the file length is appended. For
     * example, id 12 with a 3000000-byte file gives song12_3000000, so a resized file gets a new
     * key.
     */
    public static String cacheKeyFor(Song s, File f) {
        String base = (s != null && s.id > 0) ? ("song" + s.id) : ("file" + (f == null ? "x" : f.getName()));
        long size = f == null ? 0 : f.length();
        return base.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + size;
    }
    /**
     * Sheet, part and layer files share the key as prefix; for example part 1 of key k is
     * k.part1.wav inside partsDir.
     */
    public static File sheetFile(Context c, String key) { return new File(partsDir(c), key + ".sheet.json"); }
    public static File partFile(Context c, String key, int part) { return new File(partsDir(c), key + ".part" + part + ".wav"); }
    /** File for one layer of a part. */
    public static File layerFile(Context c, String key, int part, int layer) {
        return new File(partsDir(c), key + ".layer" + part + "_" + layer + ".wav");
    }

    // ===== one note / timing / key / harmony =====
    public static final class Note { public int midi, alto, tenor; public double onset, offset; }
    /**
     * Defaults describe C major at 76 bpm, so barDur is 4 beats of 60/76 s, about 3.16 s. barDur
     * must be recomputed as 4*60/bpm whenever bpm changes, as analyze and loadSheet do.
     */
    public static final class Sheet {
        public final List<Note> notes = new ArrayList<>();
        public String keyName = "C major"; public int tonic = 0; public boolean minor = false; public double keyMargin = 0;
        public double bpm = 76, barDur = 60.0 / 76 * 4;
        public String songKey = ""; public long fileSize = 0;
        /**
         * Part 1 selects the alto, part 2 the tenor, and any other number the melody.
         */
        public int midiOf(int part, Note n) { return part == 1 ? n.alto : (part == 2 ? n.tenor : n.midi); }
    }
    /**
     * analyze reports 0 before decoding, 1 before pitch tracking and 2 before harmonizing.
     */
    public interface Progress { void stage(int s); }

    // ===== sheet cache =====
    public static void saveSheet(Context c, Sheet s) {
        try {
            JSONObject o = new JSONObject();
            // songKey is not written into the JSON; it names the file, and loadSheet restores it
            // from its key argument.
            o.put("keyName", s.keyName); o.put("tonic", s.tonic); o.put("minor", s.minor); o.put("margin", s.keyMargin);
            o.put("bpm", s.bpm); o.put("fileSize", s.fileSize);
            JSONArray arr = new JSONArray();
            // Each note is a positional array [midi, alto, tenor, onset, offset]; loadSheet reads
            // the same order.
            for (Note n : s.notes) { JSONArray na = new JSONArray(); na.put(n.midi); na.put(n.alto); na.put(n.tenor); na.put(n.onset); na.put(n.offset); arr.put(na); }
            o.put("notes", arr);
            // Any exception is swallowed, so the caller gets no signal when the sheet was not
            // written.
            try (FileOutputStream fos = new FileOutputStream(sheetFile(c, s.songKey))) { fos.write(o.toString().getBytes("UTF-8")); }
        } catch (Exception ignored) { }
    }
    /**
     * Returns null for a missing file, a stored size that differs from fileSize, any parse or read
     * error, or no usable notes.
     */
    public static Sheet loadSheet(Context c, String key, long fileSize) {
        try {
            File f = sheetFile(c, key); if (!f.exists()) return null;
            byte[] raw = new byte[(int) f.length()];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) { raf.readFully(raw); }
            JSONObject o = new JSONObject(new String(raw, "UTF-8"));
            // The -1 default means a JSON without fileSize never matches a real file length.
            if (o.optLong("fileSize", -1) != fileSize) return null;
            Sheet s = new Sheet(); s.songKey = key; s.fileSize = fileSize;
            s.keyName = o.optString("keyName", "C major"); s.tonic = o.optInt("tonic", 0); s.minor = o.optBoolean("minor", false);
            // barDur is not stored but derived from bpm; for example 100 bpm gives 4*60/100 = 2.4
            // s bars.
            s.keyMargin = o.optDouble("margin", 0); s.bpm = o.optDouble("bpm", 76); s.barDur = 4 * 60.0 / s.bpm;
            JSONArray arr = o.optJSONArray("notes"); if (arr == null || arr.length() == 0) return null;
            for (int i = 0; i < arr.length(); i++) {
                // Entries with fewer than five values are skipped, and missing numbers within an
                // entry read as 0.
                JSONArray na = arr.optJSONArray(i); if (na == null || na.length() < 5) continue;
                Note n = new Note(); n.midi = na.optInt(0); n.alto = na.optInt(1); n.tenor = na.optInt(2);
                n.onset = na.optDouble(3); n.offset = na.optDouble(4); s.notes.add(n);
            }
            return s.notes.isEmpty() ? null : s;
        } catch (Exception e) { return null; }
    }

    // ===== decode to mono float PCM at SR =====
    @SuppressWarnings("deprecation")
    public static double[] decodeToMono22050(File src) {
        android.media.MediaExtractor ex = new android.media.MediaExtractor();
        android.media.MediaCodec codec = null;
        try {
            // The steps below use the first track whose MIME type starts with audio/, and return
            // null if there is none.
            ex.setDataSource(src.getAbsolutePath());
            int track = -1; android.media.MediaFormat fmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                android.media.MediaFormat f = ex.getTrackFormat(i); String mime = f.getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (track < 0 || fmt == null) return null;
            ex.selectTrack(track); codec = android.media.MediaCodec.createDecoderByType(fmt.getString(android.media.MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0); codec.start();
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            // Decoded mono samples collect in buf, which starts at 2^20 floats and doubles when
            // full; bl counts the samples used.
            float[] buf = new float[1 << 20]; int bl = 0; boolean eos = false, outDone = false;
            // Rate and channel count default to 44100 and 1 until the codec reports its output
            // format. The loop stops after 240 s of wall time and keeps whatever was decoded.
            int srcRate = 44100, channels = 1; long timeout = System.currentTimeMillis() + 240000;
            while (!outDone && System.currentTimeMillis() < timeout) {
                // Each pass queues at most one compressed sample, or an end-of-stream marker once
                // readSampleData returns a negative size.
                if (!eos) { int ib = codec.dequeueInputBuffer(10000);
                    if (ib >= 0) { java.nio.ByteBuffer input = codec.getInputBuffer(ib); int sz = ex.readSampleData(input, 0);
                        if (sz < 0) { codec.queueInputBuffer(ib, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM); eos = true; }
                        else { codec.queueInputBuffer(ib, 0, sz, ex.getSampleTime(), 0); ex.advance(); } } }
                int ob = codec.dequeueOutputBuffer(info, 10000);
                if (ob >= 0) { if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true;
                    java.nio.ByteBuffer out = codec.getOutputBuffer(ob);
                    // The output format is read again for every non-empty buffer, so the rate and
                    // channel count follow the current output.
                    if (out != null && info.size > 0) { try { android.media.MediaFormat of = codec.getOutputFormat();
                            srcRate = of.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
                            channels = Math.max(1, of.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)); } catch (Exception ignored) { }
                        out.position(info.offset); out.limit(info.offset + info.size);
                        java.nio.ByteBuffer slb = out.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                        // Output is read as 16-bit little-endian PCM at 2 bytes per channel; for
                        // example 4096 bytes of stereo give 1024 frames.
                        int frames = info.size / (2 * channels);
                        for (int i = 0; i < frames; i++) { double s = 0;
                            // Reads by absolute index from info.offset and averages the channels
                            // into one sample in the range -1 to 1.
                            for (int ch = 0; ch < channels; ch++) { s += slb.getShort(info.offset + i * channels * 2 + ch * 2) / 32768.0; }
                            // Growth stops at 2^26 samples, about 25 minutes at 44.1 kHz; decoding
                            // ends there and the prefix decoded so far is kept.
                            if (bl >= buf.length) { if (buf.length >= 1 << 26) { outDone = true; break; } buf = java.util.Arrays.copyOf(buf, buf.length * 2); }
                            buf[bl++] = (float) (s / channels); } }
                    codec.releaseOutputBuffer(ob, false); }
                else if (ob == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { try { android.media.MediaFormat of = codec.getOutputFormat();
                        srcRate = of.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE); channels = Math.max(1, of.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)); } catch (Exception ignored) { } }
            }
            if (bl == 0) return null;
            // Linear-interpolation resampling to SR with rate = SR/srcRate. For a 44100 Hz source
            // the rate is 0.5, so output sample i reads source position 2i, and n = bl/2.
            double rate = SR / (double) srcRate; int n = (int) (bl * rate); double[] out = new double[n];
            for (int i = 0; i < n; i++) { double src2 = i / rate; int idx = (int) src2; double frc = src2 - idx;
                // Indices are clamped to the last decoded sample, so the final output samples
                // repeat it instead of reading past bl.
                double s0 = buf[Math.min(idx, bl - 1)], s1 = buf[Math.min(idx + 1, bl - 1)]; out[i] = s0 + (s1 - s0) * frc; }
            return out;
        } catch (Exception e) { return null;
        } finally { try { if (codec != null) { codec.stop(); codec.release(); } } catch (Exception ignored) { } try { ex.release(); } catch (Exception ignored) { } }
    }

    // ===== radix-2 FFT (power-of-two length) =====
    private static void fft(double[] re, double[] im, boolean inverse) {
        // Iterative in-place radix-2 transform; n must be a power of two, and the only caller
        // passes 2*FRAME = 4096.
        int n = re.length;
        // Bit-reversal permutation: each index is swapped once with its bit-reversed partner, so
        // the butterflies below can work in place.
        for (int i = 1, j = 0; i < n; i++) { int bit = n >> 1; for (; (j & bit) != 0; bit >>= 1) j ^= bit; j ^= bit; if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; } }
        for (int len = 2; len <= n; len <<= 1) {
            // The sign of the angle picks the forward (negative) or inverse (positive) transform.
            double ang = 2 * Math.PI / len * (inverse ? 1 : -1), wLenCos = Math.cos(ang), wLenSin = Math.sin(ang);
            for (int i = 0; i < n; i += len) { double wCos = 1, wSin = 0;
                for (int k = 0; k < len / 2; k++) { double uRe = re[i + k], uIm = im[i + k];
                    double vRe = re[i + k + len / 2] * wCos - im[i + k + len / 2] * wSin, vIm = re[i + k + len / 2] * wSin + im[i + k + len / 2] * wCos;
                    re[i + k] = uRe + vRe; im[i + k] = uIm + vIm; re[i + k + len / 2] = uRe - vRe; im[i + k + len / 2] = uIm - vIm;
                    // The twiddle factor is advanced by complex multiplication with the step root
                    // instead of calling cos and sin for each k.
                    double nc = wCos * wLenCos - wSin * wLenSin; wSin = wCos * wLenSin + wSin * wLenCos; wCos = nc; } }
        }
        // Only the inverse divides by n, so a forward transform followed by an inverse one
        // restores the input.
        if (inverse) for (int i = 0; i < n; i++) { re[i] /= n; im[i] /= n; }
    }

    // ===== per-frame pitch track (autocorrelation, FFT-based) =====
    // -> [0] f0 as a fractional MIDI per frame (NaN where unvoiced), [1] 1 where voiced else 0.
    static double[][] autocorrPitchTrack(double[] x) {
        // One frame per HOP while a full FRAME fits, plus one more. For example 22050 samples give
        // (22050-2048)/256 = 78, so 79 frames. Input shorter than FRAME still yields one frame.
        int frames = Math.max(0, (x.length - FRAME) / HOP) + 1;
        double[] midi = new double[frames]; boolean[] vuv = new boolean[frames]; double[] win = new double[FRAME];
        java.util.Arrays.fill(midi, Double.NaN);
        // Zero-padding to twice the frame keeps the circular autocorrelation from wrapping for
        // every lag below FRAME.
        int N = FRAME * 2; double[] re = new double[N], im = new double[N];
        for (int f = 0; f < frames; f++) {
            int start = f * HOP; double e = 0;
            // Samples past the end of the input read as 0, so the last frame is zero-padded.
            for (int i = 0; i < FRAME; i++) { int si = start + i; double s = si < x.length ? x[si] : 0; win[i] = s; e += s * s; }
            double rms = Math.sqrt(e / FRAME);
            // Quiet frames keep midi NaN and vuv false.
            if (rms < VOICING_RMS_MIN) continue;
            // De-mean the window so autocorrelation measures periodicity, not DC energy; voiced-ness is then
            // judged by the normalized peak below.
            double mean = 0; for (int i = 0; i < FRAME; i++) mean += win[i]; mean /= FRAME;
            java.util.Arrays.fill(re, 0.0); java.util.Arrays.fill(im, 0.0);
            for (int i = 0; i < FRAME; i++) re[i] = win[i] - mean;
            fft(re, im, false);
            // The power spectrum's inverse transform is the autocorrelation, so after the next
            // call re[l] holds the correlation at lag l.
            for (int k = 0; k < N; k++) { re[k] = re[k] * re[k] + im[k] * im[k]; im[k] = 0; }
            fft(re, im, true);
            // r0 is the window's energy at lag 0 and scales every lag to a correlation between -1
            // and 1.
            double r0 = re[0]; if (r0 <= 0) continue;
            // Lags from 22 to 441 samples cover 1002 Hz down to 50 Hz; the largest normalized peak
            // among them is taken.
            int minLag = (int) (SR / FMAX), maxLag = (int) (SR / FMIN), bestLag = -1; double best = -1;
            for (int l = minLag; l <= maxLag && l < FRAME; l++) { double val = re[l] / r0; if (val > best) { best = val; bestLag = l; } }
            if (bestLag < 0 || best < VOICING_PEAK_MIN) continue;
            double lag = bestLag;
            // A parabola through the peak and its neighbours refines the lag. For example a = 0.5,
            // b = 0.9, c = 0.7 give den = -0.6 and a shift of +0.167, so lag 100 becomes 100.17.
            if (lag > 0 && lag < FRAME - 1) { int l = (int) lag; double a = re[l - 1] / r0, b = re[l] / r0, c = re[l + 1] / r0; double den = a - 2 * b + c; if (den != 0) lag += 0.5 * (a - c) / den; }
            if (lag <= 0 || Double.isNaN(lag)) continue;
            // Hz is SR/lag, then converted to MIDI with A4 = 440 Hz = 69; a lag of 50.11 samples
            // gives 440 Hz and MIDI 69.
            midi[f] = 69 + 12 * (Math.log(SR / lag / 440.0) / Math.log(2));
            vuv[f] = true;
        }
        // Median filter over the voiced f0 series smooths one-frame glitches;
        // unvoiced frames are linearly interpolated so short gaps don't fragment a held note.
        int voicedCount = 0; for (int f = 0; f < frames; f++) if (vuv[f]) voicedCount++;
        // Smoothing runs only when more than MEDIAN_FILTER_LEN frames are voiced; otherwise the
        // raw per-frame values pass through.
        if (voicedCount > MEDIAN_FILTER_LEN) {
            // filled gives every frame a value: the edges copy the first or last voiced pitch, and
            // interior gaps are bridged linearly.
            double[] filled = new double[frames]; int firstV = -1, lastV = -1;
            for (int f = 0; f < frames; f++) if (vuv[f]) { if (firstV < 0) firstV = f; lastV = f; }
            int prevV = firstV;
            for (int f = 0; f < frames; f++) {
                if (f <= firstV) { filled[f] = midi[firstV]; continue; }
                if (f >= lastV) { filled[f] = midi[lastV]; continue; }
                if (vuv[f]) { filled[f] = midi[f]; prevV = f; continue; }
                int nextV = f + 1; while (!vuv[nextV]) nextV++;           // gap is interior, so nextV exists
                // For example, voiced frames 10 at 60 and 14 at 64 give frame 12 the value 60 +
                // 0.5*4 = 62.
                double t = (f - prevV) / (double) (nextV - prevV);
                filled[f] = midi[prevV] + t * (midi[nextV] - midi[prevV]);
            }
            double[] sm = new double[frames]; double[] win2 = new double[MEDIAN_FILTER_LEN]; int half = MEDIAN_FILTER_LEN / 2;
            for (int f = 0; f < frames; f++) {
                // Neighbours outside the track count as 0. At frame 0 the window holds two zeros,
                // so the median is the lowest of the three real values.
                for (int k = 0; k < MEDIAN_FILTER_LEN; k++) { int idx = f + k - half; win2[k] = idx >= 0 && idx < frames ? filled[idx] : 0; }
                double[] sorted = win2.clone(); java.util.Arrays.sort(sorted); sm[f] = sorted[half];
            }
            // Only voiced frames take the smoothed value; unvoiced frames stay NaN.
            for (int f = 0; f < frames; f++) if (vuv[f]) midi[f] = sm[f];
        }
        // Octave-jump rejection: if a voiced frame sits ~12 semitones off the recent local median and the
        // ±12 shift lands within ±2.5 semitones of it, the frame is pulled to that octave. Runs after median
        // smoothing so the local reference is clean.
        List<Double> octHist = new ArrayList<>();
        for (int f = 0; f < frames; f++) {
            if (!vuv[f]) continue;
            double m = midi[f];
            // Correction starts only once three voiced frames are in the history, and uses at most
            // the last OCTAVE_HISTORY of them.
            if (octHist.size() >= 3) {
                int from = Math.max(0, octHist.size() - OCTAVE_HISTORY);
                double[] recent = new double[octHist.size() - from];
                for (int i = from; i < octHist.size(); i++) recent[i - from] = octHist.get(i);
                double localRef = median(recent);
                // For example, a local median of 60 and a frame at 72.2 differ by 12.2, inside
                // 10.5–13.5; 60.2 lies within 2.5 of 60, so the frame becomes 60.2.
                if (m - localRef >= OCTAVE_JUMP_LO && m - localRef <= OCTAVE_JUMP_HI && Math.abs((m - 12) - localRef) <= OCTAVE_LAND_TOL) m -= 12;
                else if (localRef - m >= OCTAVE_JUMP_LO && localRef - m <= OCTAVE_JUMP_HI && Math.abs((m + 12) - localRef) <= OCTAVE_LAND_TOL) m += 12;
            }
            // The corrected value enters the history, so later frames are compared with the
            // corrected line.
            midi[f] = m; octHist.add(m);
        }
        double[] voicedOut = new double[frames];
        for (int f = 0; f < frames; f++) voicedOut[f] = vuv[f] ? 1 : 0;
        return new double[][] { midi, voicedOut };
    }
    static final int OCTAVE_HISTORY = 5;            // how many past voiced frames form the local median reference
    static final double OCTAVE_JUMP_LO = 10.5, OCTAVE_JUMP_HI = 13.5;  // a jump this size (≈1 octave) is a suspect
    static final double OCTAVE_LAND_TOL = 2.5;      // after the ±12 shift, the frame must land within this of the local median

    /**
     * The input is cloned before sorting, so the caller's array keeps its order; an even length
     * averages the two middle values.
     */
    private static double median(double[] a) { double[] c = a.clone(); java.util.Arrays.sort(c); int n = c.length; return (n % 2 == 1) ? c[n / 2] : (c[n / 2 - 1] + c[n / 2]) / 2.0; }

    // ===== segment the pitch track into notes =====
    static List<Note> segmentFrames(double[] midi, double[] vuv) {
        // frameDur is 256/22050 s, about 11.6 ms per frame.
        int n = midi.length; double frameDur = (double) HOP / SR;
        int[] q = new int[n]; java.util.Arrays.fill(q, -1);
        // Voiced pitches round to the nearest semitone; -1 marks frames that belong to no note.
        for (int i = 0; i < n; i++) if (vuv[i] > 0.0 && !Double.isNaN(midi[i])) q[i] = (int) Math.round(midi[i]);
        List<int[]> runs = new ArrayList<>();
        int i = 0;
        // Each run is {first frame, last frame, pitch} for consecutive frames with the same
        // rounded pitch.
        while (i < n) { if (q[i] < 0) { i++; continue; } int j = i; while (j + 1 < n && q[j + 1] == q[i]) j++; runs.add(new int[] { i, j, q[i] }); i = j + 1; }
        List<int[]> kept = new ArrayList<>();
        // 0.120 s requires at least 11 frames, since 10 frames last only 0.116 s.
        for (int[] r : runs) if ((r[1] - r[0] + 1) * frameDur >= 0.120) kept.add(r);
        List<int[]> merged = new ArrayList<>();
        for (int[] r : kept) {
            // A kept run joins the previous one when the pitch matches and the gap is under 80 ms,
            // at most 6 frames. The bridged gap then becomes part of the note.
            if (!merged.isEmpty() && merged.get(merged.size() - 1)[2] == r[2]
                    && (r[0] - merged.get(merged.size() - 1)[1] - 1) * frameDur < 0.080) merged.get(merged.size() - 1)[1] = r[1];
            else merged.add(new int[] { r[0], r[1], r[2] });
        }
        List<Note> notes = new ArrayList<>();
        for (int[] r : merged) {
            // offset uses the last frame plus one, so a note spans its whole final frame.
            double on = r[0] * frameDur, off = (r[1] + 1) * frameDur;
            if (off - on < 0.120) continue;
            Note note = new Note(); note.midi = r[2]; note.onset = on; note.offset = off; notes.add(note);
        }
        return notes;
    }

    // ===== key detection (Krumhansl-Schmuckler) =====
    private static double pearson(double[] a, double[] b) {
        // Fixed at 12 entries. If either input is constant it returns 0 instead of dividing by
        // zero.
        double ma = 0, mb = 0; for (int i = 0; i < 12; i++) { ma += a[i]; mb += b[i]; } ma /= 12; mb /= 12;
        double num = 0, da = 0, db = 0; for (int i = 0; i < 12; i++) { num += (a[i] - ma) * (b[i] - mb); da += (a[i] - ma) * (a[i] - ma); db += (b[i] - mb) * (b[i] - mb); }
        return (da == 0 || db == 0) ? 0 : num / Math.sqrt(da * db);
    }
    static void detectKey(Sheet s) {
        double[] hist = new double[12]; double total = 0;
        // Pitch-class histogram weighted by note duration; floorMod keeps classes in 0–11.
        for (Note n : s.notes) { double d = n.offset - n.onset; hist[Math.floorMod(n.midi, 12)] += d; total += d; }
        // With zero total duration the Sheet keeps its previous key fields.
        if (total == 0) return; for (int i = 0; i < 12; i++) hist[i] /= total;
        double best = -2, second = -2; int bt = 0; boolean bmin = false;
        // Tries all 24 keys, 12 tonics in major and minor, and tracks the best and second-best
        // correlation.
        for (int t = 0; t < 12; t++) for (int mode = 0; mode < 2; mode++) {
            double[] prof = mode == 0 ? KS_MAJOR : KS_MINOR; double[] rot = new double[12];
            // rot[t] = prof[0], so the profile's tonic weight lands on pitch class t.
            for (int i = 0; i < 12; i++) rot[i] = prof[Math.floorMod(i - t, 12)];
            // On a tie the earlier candidate stays best. keyMargin = best minus second measures
            // how clearly the key won.
            double c = pearson(hist, rot); if (c > best) { second = best; best = c; bt = t; bmin = mode == 1; } else if (c > second) second = c;
        }
        s.tonic = bt; s.minor = bmin; s.keyMargin = best - second; s.keyName = NOTE_NAMES[bt] + (bmin ? " minor" : " major");
    }

    // ===== tempo -> bar grid =====
    static double estimateBpm(List<Note> notes) {
        List<Double> ioi = new ArrayList<>();
        // Only gaps from 0.25 to 1.2 s between successive onsets count, which is 240 to 50 beats
        // per minute.
        for (int i = 1; i < notes.size(); i++) { double d = notes.get(i).onset - notes.get(i - 1).onset; if (d >= 0.250 && d <= 1.200) ioi.add(d); }
        // With fewer than four usable gaps the default of 76 bpm is returned.
        if (ioi.size() < 4) return 76;
        double[] a = new double[ioi.size()]; for (int i = 0; i < a.length; i++) a[i] = ioi.get(i);
        // The median gap is taken as one beat, then folded by octaves into 60–120; for example 0.3
        // s gives 200, then 100 bpm.
        double beat = median(a); double bpm = 60.0 / beat;
        while (bpm < 60) bpm *= 2; while (bpm > 120) bpm /= 2;
        return Math.round(bpm);
    }

    // ===== harmony in the key =====
    private static int[] scalePcs(int tonic, boolean minor) { int[] iv = minor ? MINOR_SCALE : MAJOR_SCALE; int[] pcs = new int[7]; for (int i = 0; i < 7; i++) pcs[i] = Math.floorMod(tonic + iv[i], 12); return pcs; }
    /**
     * Zero-based degrees tried for each bar: triads on the first six degrees; the seventh is never
     * chosen.
     */
    static final int[] CHORD_DEGREES = {0, 1, 2, 3, 4, 5};
    /**
     * Stacks thirds from the degree. For example degree 4 in C major takes offsets 7, 11 and 2,
     * giving G, B and D.
     */
    private static int[] chordTones(int degree, int tonic, boolean minor) { int[] iv = minor ? MINOR_SCALE : MAJOR_SCALE; int[] t = new int[3]; for (int k = 0; k < 3; k++) t[k] = Math.floorMod(tonic + iv[(degree + 2 * k) % 7], 12); return t; }
    /**
     * Builds every in-key pitch from -24 to 143 and moves down the given number of steps. For
     * example in C major 64 down 2 gives 60. An off-key 61 starts from 60, the highest ladder note
     * below it, and gives 57.
     */
    private static int scaleStepDown(int midi, int steps, int tonic, boolean minor) {
        int[] pcs = scalePcs(tonic, minor); boolean[] in = new boolean[12]; for (int pc : pcs) in[pc] = true;
        List<Integer> ladder = new ArrayList<>(); for (int m = -24; m < 144; m++) if (in[Math.floorMod(m, 12)]) ladder.add(m);
        int idx = ladder.contains(midi) ? ladder.indexOf(midi) : 0;
        if (!ladder.contains(midi)) for (int i = 0; i < ladder.size(); i++) if (ladder.get(i) <= midi) idx = i;
        // The index is clamped at 0, so steps below the lowest ladder note return that note.
        return ladder.get(Math.max(0, idx - steps));
    }
    /**
     * Folds by octaves into lo–hi; for example 79 in the alto range becomes 67.
     */
    private static int clampOctave(int midi, int lo, int hi) { while (midi < lo) midi += 12; while (midi > hi) midi -= 12; return midi; }
    /**
     * Returns the nearest pitch whose class is in tones, searching outward and checking below
     * before above. For example D (62) against C–E–G gives 60.
     */
    private static int snapToChord(int midi, int[] tones) {
        for (int pc : tones) if (Math.floorMod(midi, 12) == pc) return midi;
        for (int d = 1; d < 7; d++) { for (int pc : tones) if (Math.floorMod(midi - d, 12) == pc) return midi - d; for (int pc : tones) if (Math.floorMod(midi + d, 12) == pc) return midi + d; }
        return midi;
    }

    static void harmonizeClose(Sheet s) {
        double bar = s.barDur; int nBars = 1;
        // The bar count reaches the bar that holds the latest offset, and is at least 1.
        for (Note n : s.notes) nBars = Math.max(nBars, (int) (n.offset / bar) + 1);
        int[] barChord = new int[nBars];
        // For each bar, picks the degree whose tones cover the largest share of duration among
        // notes starting in that bar. Ties keep the lower degree, so a bar with no onsets gets
        // degree 0.
        for (int b = 0; b < nBars; b++) {
            double t0 = b * bar, t1 = (b + 1) * bar; int best = 0; double bestFit = -1;
            for (int d : CHORD_DEGREES) { int[] tones = chordTones(d, s.tonic, s.minor); double tot = 0, withIn = 0;
                for (Note n : s.notes) if (n.onset >= t0 && n.onset < t1) { double dur = n.offset - n.onset; tot += dur; for (int pc : tones) if (Math.floorMod(n.midi, 12) == pc) { withIn += dur; break; } }
                double fit = tot > 0 ? withIn / tot : 0; if (fit > bestFit) { bestFit = fit; best = d; } }
            barChord[b] = best;
        }
        Integer prevTenor = null, prevAlto = null;
        for (Note n : s.notes) {
            // A note's bar is found from its onset and clamped to the last bar.
            int[] tones = chordTones(barChord[Math.min((int) (n.onset / bar), nBars - 1)], s.tonic, s.minor);
            // The default alto is two scale steps below the melody, snapped to the bar chord and
            // folded into the alto range. For example in C major, melody 64 over the C chord gives
            // 60.
            int alto = clampOctave(snapToChord(scaleStepDown(n.midi, 2, s.tonic, s.minor), tones), ALTO_LO, ALTO_HI);
            List<Integer> cand = new ArrayList<>();
            // Other candidates are chord tones 1 to 5 semitones below the melody that lie inside
            // the alto range.
            for (int up = n.midi - 5; up < n.midi; up++) { boolean in = false; for (int pc2 : tones) if (Math.floorMod(up, 12) == pc2) in = true;
                if (in && up >= ALTO_LO && up <= ALTO_HI && !cand.contains(up)) cand.add(up); }
            if (!cand.contains(alto)) cand.add(alto);
            // After the first note, picks the candidate closest to the previous alto; ties go to
            // the one nearest the default.
            if (prevAlto != null) { int bA = alto, bd = Integer.MAX_VALUE, bs = Integer.MAX_VALUE;
                for (int c : cand) { int d = Math.abs(c - prevAlto), size = Math.abs(c - alto); if (d < bd || (d == bd && size < bs)) { bd = d; bs = size; bA = c; } } alto = bA; }
            // The tenor uses only the chord's root and fifth.
            int root = tones[0], fifth = tones[2]; List<Integer> tcand = new ArrayList<>();
            // Tenor candidates rise through the tenor range and stop at the alto, so the tenor is
            // always strictly below it when any exist.
            for (int up = TENOR_LO; up <= TENOR_HI; up++) { if (up >= alto) break; int pc3 = Math.floorMod(up, 12); if (pc3 == root || pc3 == fifth) tcand.add(up); }
            // With no candidate, the tenor is a fifth below the alto, snapped to root or fifth.
            // The first note then takes the highest candidate. Later notes take the one nearest
            // the previous tenor, and ties go to the higher pitch because up = -c is minimized.
            int tenor;
            if (tcand.isEmpty()) tenor = clampOctave(snapToChord(alto - 7, new int[] { root, fifth }), TENOR_LO, TENOR_HI);
            else if (prevTenor == null) tenor = tcand.get(tcand.size() - 1);
            else { tenor = tcand.get(0); int bd = Integer.MAX_VALUE, bu = Integer.MAX_VALUE; for (int c : tcand) { int d = Math.abs(c - prevTenor), up = -c; if (d < bd || (d == bd && up < bu)) { bd = d; bu = up; tenor = c; } } }
            // prevAlto and prevTenor carry voice leading from one note to the next in sheet order.
            n.alto = alto; n.tenor = tenor; prevAlto = alto; prevTenor = tenor;
        }
    }

    // ===== naming =====
    public static String noteName(int midi) { return NOTE_NAMES[Math.floorMod(midi, 12)] + ((Math.floorDiv(midi, 12)) - 1); }
    /**
     * Scale tones map straight to their syllable. A chromatic pitch is named from the degree below
     * plus "#"; for example F# in C major gives Fa#.
     */
    public static String solfegeOf(int midi, int tonic, boolean minor) {
        int[] pcs = scalePcs(tonic, minor); int pc = Math.floorMod(midi, 12);
        for (int i = 0; i < 7; i++) if (pcs[i] == pc) return SOLFEGE[i];
        int below = Math.floorMod(pc - 1, 12); for (int i = 0; i < 7; i++) if (pcs[i] == below) return SOLFEGE[i] + "#";
        return "?";
    }

    // ===== render the chosen parts (each with its own gain) into one synthesized mix =====
    public static boolean renderMix(File out, Sheet s, int[] parts, double[] gains) {
        // Buffer length is the last offset plus a 0.30 s tail, at SR samples per second.
        try { double end = 0; for (Note n : s.notes) end = Math.max(end, n.offset);
            int total = (int) ((end + 0.30) * SR); double[] bed = new double[total];
            // Each harmonic is also divided by its number when summed, so the effective weights
            // are 1, 0.25, about 0.083 and 0.03.
            double[] partials = {1.0, 0.5, 0.25, 0.12};
            // gains[p] pairs with parts[p], and each is scaled by 0.3 before summing.
            for (int p = 0; p < parts.length; p++) { double gain = gains[p] * 0.3;
                // MIDI is converted to Hz around A4 = 440; for example 57 gives 220 Hz.
                for (Note n : s.notes) { double f = 440.0 * Math.pow(2.0, (s.midiOf(parts[p], n) - 69) / 12.0);
                    // Note ends are clipped to the buffer, and phase restarts at 0 for each note.
                    int i0 = (int) (n.onset * SR); int i1 = Math.min(total, (int) (n.offset * SR)); double ph = 0;
                    for (int i = i0; i < i1; i++) { double t = (i - i0) / (double) SR, dur = (i1 - i0) / (double) SR;
                        // Vibrato starts after 150 ms and varies pitch by ±0.4% at 5 Hz.
                        double vib = t > 0.15 ? 1.0 + 0.004 * Math.sin(2 * Math.PI * 5.0 * t) : 1.0;
                        ph += 2 * Math.PI * f * vib / SR;
                        // Linear 30 ms attack and 50 ms release; for example at t = 15 ms the
                        // envelope is 0.5.
                        double env = Math.min(1.0, t / 0.030) * Math.min(1.0, Math.max(0.0, (dur - t) / 0.050));
                        double tone = 0; for (int k = 0; k < partials.length; k++) tone += partials[k] * Math.sin(ph * (k + 1)) / (k + 1);
                        bed[i] += env * gain * tone; } } }
            double peak = 0; for (int i = 0; i < total; i++) peak = Math.max(peak, Math.abs(bed[i]));
            // Scales down only when the peak exceeds 0.95; quieter mixes are written unchanged.
            double scale = peak > 0.95 ? 0.95 / peak : 1.0;
            byte[] data = new byte[total * 2];
            // Samples become 16-bit little-endian, clamped to ±32767.
            for (int i = 0; i < total; i++) { int v = (int) Math.max(-32767, Math.min(32767, bed[i] * scale * 32767)); data[i * 2] = (byte) (v & 0xff); data[i * 2 + 1] = (byte) ((v >> 8) & 0xff); }
            try (FileOutputStream fos = new FileOutputStream(out)) { writeWavHeader(fos, total); fos.write(data); } return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Writes a 44-byte RIFF/WAVE header for mono 16-bit PCM at SR; samples sets both chunk sizes.
     */
    private static void writeWavHeader(FileOutputStream fos, int samples) throws Exception {
        int dataLen = samples * 2; byte[] h = new byte[44];
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, h, 0, 4); putInt(h, 4, 36 + dataLen);
        System.arraycopy("WAVE".getBytes("US-ASCII"), 0, h, 8, 4); System.arraycopy("fmt ".getBytes("US-ASCII"), 0, h, 12, 4);
        // fmt chunk: size 16, format 1 (PCM), 1 channel, SR Hz, byte rate SR*2 = 44100, block
        // align 2 and 16 bits.
        putInt(h, 16, 16); putShort(h, 20, (short) 1); putShort(h, 22, (short) 1); putInt(h, 24, SR); putInt(h, 28, SR * 2);
        putShort(h, 32, (short) 2); putShort(h, 34, (short) 16);
        System.arraycopy("data".getBytes("US-ASCII"), 0, h, 36, 4); putInt(h, 40, dataLen); fos.write(h);
    }
    /**
     * Both helpers write little-endian, as WAV headers require.
     */
    private static void putInt(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); b[o + 2] = (byte) (v >> 16); b[o + 3] = (byte) (v >> 24); }
    private static void putShort(byte[] b, int o, short v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); }

    /** Full pipeline. Blocking. Returns the analyzed sheet, or null if no usable melody. */
    public static Sheet analyze(File src, String songKey, Progress prog) {
        if (prog != null) prog.stage(0);
        double[] mono = decodeToMono22050(src);
        // Decoded audio shorter than half a second (11025 samples) is rejected.
        if (mono == null || mono.length < SR * 0.5) return null;
        if (prog != null) prog.stage(1);
        double[][] track = autocorrPitchTrack(mono);
        List<Note> notes = segmentFrames(track[0], track[1]);
        // Fewer than four notes counts as no usable melody.
        if (notes.size() < 4) return null;
        Sheet s = new Sheet(); s.notes.addAll(notes); s.songKey = songKey; s.fileSize = src.length();
        // bpm and barDur must be set before harmonizeClose, which builds its bar grid from barDur,
        // and detectKey must also run first so tonic and mode are known.
        s.bpm = estimateBpm(notes); s.barDur = 4 * 60.0 / s.bpm;
        detectKey(s);
        if (prog != null) prog.stage(2);
        harmonizeClose(s);
        return s;
    }
}
